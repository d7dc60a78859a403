/*
 * Stand-in for the SIP library's NIDialogCallbacks (the library can't be had here): what a
 * non-INVITE dialog (here a SUBSCRIBE dialog) reports to its user.
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transport.TransportInfo;

public interface NIDialogCallbacks {

	/** A request arrived within the dialog. */
	void incomingRequest(NIDialog dialog, ServerTransaction transaction, SipRequest r, TransportInfo ti);

	/** A response arrived to a request sent within the dialog. */
	void incomingResponse(NIDialog dialog, ClientTransaction transaction, SipResponse r, TransportInfo ti);

	/** A request sent within the dialog got no final response. */
	boolean responseTimeout(NIDialog dialog, ClientTransaction trn);

	/** A request of the dialog could not be sent; returning false makes the send throw. */
	boolean transportError(NIDialog dialog, Transaction transaction);

	/** The subscription was not refreshed before it ran out; returning true ends the dialog. */
	boolean resubscribeTimeout(NIDialog dialog);
}
