/*
 * Part of the SIP library stand-in (the library can't be had here): hands the javax.sip stack's
 * events to the NIDialogs and, outside dialogs, to the transport's request listener.
 */
package com.oblezo.sip.stack.dialog;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionAlreadyExistsException;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;

class Dispatcher implements SipListener {

	private static final Logger LOG = Logger.getLogger("sip.stack");

	@Override
	public void processRequest(RequestEvent e) {
		Request req = e.getRequest();
		if (Request.ACK.equals(req.getMethod()))
			return;
		SipProvider provider = (SipProvider) e.getSource();
		try {
			javax.sip.ServerTransaction jst = e.getServerTransaction() != null ? e.getServerTransaction() : provider.getNewServerTransaction(req);
			Dialog d = e.getDialog() != null ? e.getDialog() : jst.getDialog();
			NIDialog nid = d == null ? null : (NIDialog) d.getApplicationData();
			TransportInfo ti = nid != null ? nid.ti : TransportManager.find(provider);
			SipRequest r = new SipRequest(req);
			ServerTransaction st = new ServerTransaction(jst, r, ti);
			if (nid != null && !nid.closed)
				nid.callbacks.incomingRequest(nid, st, r, ti);
			else if (((ToHeader) req.getHeader(ToHeader.NAME)).getTag() != null)
				jst.sendResponse(TransportManager.MESSAGES.createResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, req));
			else if (ti != null)
				ti.getRequestListener().incomingRequest(st, r, ti);
		} catch (TransactionAlreadyExistsException retransmission) {
			// the transaction answers it
		} catch (Exception ex) {
			LOG.log(Level.WARNING, "cannot handle " + req.getMethod(), ex);
		}
	}

	@Override
	public void processResponse(ResponseEvent e) {
		javax.sip.ClientTransaction jct = e.getClientTransaction();
		if (jct == null || !(jct.getApplicationData() instanceof ClientTransaction))
			return;
		ClientTransaction ct = (ClientTransaction) jct.getApplicationData();
		NIDialog nid = ct.getDialog();
		Response resp = e.getResponse();
		int status = resp.getStatusCode();
		if ((status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED)
				&& nid.auth != null && !ct.challenged && nid.answerChallenge(ct, resp))
			return;
		nid.callbacks.incomingResponse(nid, ct, new SipResponse(resp), ct.getTI());
	}

	@Override
	public void processTimeout(TimeoutEvent e) {
		if (e.isServerTransaction() || !(e.getClientTransaction().getApplicationData() instanceof ClientTransaction))
			return;
		ClientTransaction ct = (ClientTransaction) e.getClientTransaction().getApplicationData();
		ct.getDialog().callbacks.responseTimeout(ct.getDialog(), ct);
	}

	@Override
	public void processIOException(IOExceptionEvent e) {
		LOG.warning("transport error to " + e.getHost() + ":" + e.getPort());
	}

	@Override
	public void processTransactionTerminated(TransactionTerminatedEvent e) {
	}

	@Override
	public void processDialogTerminated(DialogTerminatedEvent e) {
	}
}
