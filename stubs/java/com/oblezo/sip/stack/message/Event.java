/*
 * Stand-in for the SIP library's Event header (the library can't be had here).
 */
package com.oblezo.sip.stack.message;

public class Event extends SipHeader {

	public Event(String event) {
		super("Event", event);
	}
}
