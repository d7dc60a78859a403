/*
 * Stand-in for the SIP library's ServerTransaction (the library can't be had here) over a javax.sip
 * server transaction.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportInfo;

public class ServerTransaction extends Transaction {

	private final javax.sip.ServerTransaction st;
	private ServerTransactionCallbacks callbacks;

	public ServerTransaction(javax.sip.ServerTransaction st, SipRequest request, TransportInfo ti) {
		super(request, ti);
		this.st = st;
	}

	public javax.sip.ServerTransaction getJainTransaction() {
		return st;
	}

	public SipRequest getInitialRequest() {
		return request;
	}

	public void setCallbacks(ServerTransactionCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	/** Sends a response; a failure is told to the callbacks and thrown. */
	public void sendResponse(SipResponse response) throws SipException {
		try {
			st.sendResponse((javax.sip.message.Response) response.getMessage());
		} catch (Exception e) {
			if (callbacks != null)
				callbacks.transportError(this, e);
			throw new SipException("cannot send " + response.getStatusCode(), e);
		}
	}
}
