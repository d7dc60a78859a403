/*
 * Stand-in for the SIP library's SipRequest (the library can't be had here) over a javax.sip request.
 */
package com.oblezo.sip.stack.message;

import java.text.ParseException;

import javax.sip.message.Request;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.transport.TransportManager;

public class SipRequest extends SipMessage {

	/** An empty request; a dialog fills in its addressing when it sends it. */
	public SipRequest() {
		try {
			message = TransportManager.MESSAGES.createRequest("OPTIONS sip:invalid SIP/2.0\r\n\r\n");
		} catch (ParseException e) {
			throw new IllegalStateException(e);
		}
	}

	public SipRequest(Request request) {
		message = request;
	}

	public String getMethod() {
		return ((Request) message).getMethod();
	}

	public void setMethod(String method) throws SipException {
		try {
			((Request) message).setMethod(method);
		} catch (ParseException e) {
			throw new SipException("bad method " + method, e);
		}
	}
}
