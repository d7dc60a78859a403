/*
 * Stand-in for the SIP library's SipHeader (the library can't be had here): a header as name and
 * body text, turned into a javax.sip header when it is put into a message.
 */
package com.oblezo.sip.stack.message;

public class SipHeader {

	private final String name;
	private final String body;

	public SipHeader(String name, String body) {
		this.name = name;
		this.body = body;
	}

	public String getName() {
		return name;
	}

	public String getBody() {
		return body;
	}

	@Override
	public String toString() {
		return getName() + ": " + getBody();
	}
}
