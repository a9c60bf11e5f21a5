/*
 * Checked exception with public ErrorCode and Message fields; getMessage returns the Message
 * field.
 */
package com.evtavio.mobile.exceptions;

public class HiDataException extends Exception {

	private static final long serialVersionUID = 1L;
	public final static int ERROR_RESULT_UNKNOW = -100;

	public int ErrorCode;
	public String Message;

	@Override
	public String getMessage() {
		return Message;
	}

}
