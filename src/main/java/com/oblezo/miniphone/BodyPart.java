/*
 * Holds one part of a multipart body: a raw byte payload plus an ordered header list, which
 * MultipartBodyBuilder writes before the payload.
 */
package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipHeader;

import java.util.ArrayList;
import java.util.List;

public class BodyPart {

	List<SipHeader> headers;
	byte[] body;
	
	public BodyPart(byte[] body) {
		this.headers = new ArrayList<SipHeader>();
		this.body = body;
	}
	
	public BodyPart(SipHeader h, byte[] body) {
		this(body);
		addHeader(h);
	}
	
	public void addHeader(SipHeader h) {
		headers.add(h);
	}
	
	List<SipHeader> getHeaders() {
		return headers;
	}
	
	public byte[] getBody() {
		return body;
	}
}
