/*
 * Stand-in for the SIP library's com.oblezo.sip.stack.SipException (the library can't be had here):
 * the checked exception of the SIP stand-in over javax.sip (jain-sip-ri).
 */
package com.oblezo.sip.stack;

public class SipException extends Exception {

	public SipException(String message) {
		super(message);
	}

	public SipException(String message, Throwable cause) {
		super(message, cause);
	}
}
