/*
 * Stand-in for the SIP library's Contact header (the library can't be had here).
 */
package com.oblezo.sip.stack.message;

public class Contact extends SipHeader {

	public Contact(String address) {
		super("Contact", address);
	}
}
