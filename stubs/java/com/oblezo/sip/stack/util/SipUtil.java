/*
 * Stand-in for the SIP library's SipUtil (the library can't be had here).
 */
package com.oblezo.sip.stack.util;

import java.text.ParseException;

import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportManager;

public class SipUtil {

	/** A response to the request; the To tag is set when toTag isn't null. */
	public static SipResponse createResponse(SipRequest request, int status, String reason, String toTag) throws SipException {
		try {
			Response r = TransportManager.MESSAGES.createResponse(status, (Request) request.getMessage());
			r.setReasonPhrase(reason);
			if (toTag != null)
				((ToHeader) r.getHeader(ToHeader.NAME)).setTag(toTag);
			return new SipResponse(r);
		} catch (ParseException e) {
			throw new SipException("cannot create response " + status, e);
		}
	}
}
