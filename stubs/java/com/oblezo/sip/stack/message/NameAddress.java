/*
 * Stand-in for the SIP library's From/To header (the library can't be had here): the URI and tag.
 */
package com.oblezo.sip.stack.message;

public class NameAddress extends SipHeader {

	private final String uri;
	private final String tag;

	NameAddress(String name, String body, String uri, String tag) {
		super(name, body);
		this.uri = uri;
		this.tag = tag;
	}

	public String getUri() {
		return uri;
	}

	public boolean hasTag() {
		return tag != null;
	}
}
