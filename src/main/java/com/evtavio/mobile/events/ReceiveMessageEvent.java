/*
 * Declares an event type with no fields or methods of its own.
 */
package com.evtavio.mobile.events;

public class ReceiveMessageEvent {

}
