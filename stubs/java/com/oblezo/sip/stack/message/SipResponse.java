/*
 * Stand-in for the SIP library's SipResponse (the library can't be had here) over a javax.sip
 * response.
 */
package com.oblezo.sip.stack.message;

import javax.sip.message.Response;

public class SipResponse extends SipMessage {

	public SipResponse(Response response) {
		message = response;
	}

	public int getStatusCode() {
		return ((Response) message).getStatusCode();
	}
}
