/*
 * Stand-in for the SIP library's ServerTransactionCallbacks (the library can't be had here).
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.transport.TransportInfo;

public interface ServerTransactionCallbacks {

	void incomingCancel(ServerTransaction transaction, SipMessage cancel, TransportInfo ti);

	/** A response of the transaction could not be sent. */
	void transportError(ServerTransaction transaction, Throwable t);
}
