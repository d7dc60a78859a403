/*
 * Stand-in for the SIP library's Transaction (the library can't be had here): a javax.sip
 * transaction with its request and the transport it runs on.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transport.TransportInfo;

public abstract class Transaction {

	protected final SipRequest request;
	protected final TransportInfo ti;

	protected Transaction(SipRequest request, TransportInfo ti) {
		this.request = request;
		this.ti = ti;
	}

	public TransportInfo getTI() {
		return ti;
	}
}
