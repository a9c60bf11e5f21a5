/*
 * Holds an operation's outcome; Success is a Boolean, so it can be null.
 */
package com.evtavio.mobile.entities;

public class OperationResultVo {

	public Boolean Success;

	public String Message;

}
