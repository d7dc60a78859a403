/*
 * Serves one remote subscriber's presence subscription on a server-side non-INVITE dialog. Each
 * SUBSCRIBE is answered with 200 OK and followed by a NOTIFY whose PIDF body carries the account's
 * presence or a given status. Dialog callbacks drive the rest. A refresh or unsubscribe inside the
 * dialog triggers a new response and NOTIFY. A failed NOTIFY answer, a NOTIFY timeout or a
 * transport error closes the dialog, removes this server from the account's map and reports the
 * removal to the application's presence callbacks. After close(), no NOTIFY is sent.
 */
package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.dialog.NIDialog;
import com.oblezo.sip.stack.dialog.NIDialogCallbacks;
import com.oblezo.sip.stack.dialog.NIDialogPreSendCallback;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.Event;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SubscriptionState;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionCallbacks;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipUtil;

public class PresenceServer implements NIDialogCallbacks, NIDialogPreSendCallback, ClientAuthenticationCallbacks, ServerTransactionCallbacks{

	static final String TAG = "PrServer";
	
	Account account;
	NIDialog dialog;
	boolean isClosed;
	String userId;
	
	/**
	 * Builds the server dialog from the SUBSCRIBE's server transaction, with this object receiving
	 * the dialog events.
	 */
	public PresenceServer(final Account account, String userId, ServerTransaction st) throws SipException {
		this.account = account;
		this.dialog = NIDialog.createServerDialog(st, this, null);
		dialog.setClientAuthenticationCallbacks(this); // we possibly need it while sending NOTIFY
		this.userId = userId;
		Log.d(TAG, "CREATED " + toString());
	}
	
	public void useOutboundProxy() throws SipException {
		dialog.setOutboundProxy(account.getTI());
	}
	
	public void sendSubscribeResponse(ServerTransaction st) throws SipException {
		
		SipRequest subscribe = st.getInitialRequest();
		
		// A local To tag is generated only when the SUBSCRIBE carries none, as on the initial
		// subscribe. In-dialog refreshes already carry a tag and keep it.
		SipResponse ok = SipUtil.createResponse(subscribe, 200, "OK", subscribe.getTo().hasTag() ? null : MiniphoneUtils.generateTag());
		
		ok.setRecordRoutes(subscribe.getRecordRoutes());
		// Expires header is reflected
		ok.setExpires(subscribe.getExpires());
		
		// Registers this object for CANCEL and transport-error events on the transaction before
		// the response goes out; both handlers below do nothing.
		st.setCallbacks(this);
		dialog.sendResponse(st, ok);
	}


	public Account getAccount() {
		return account;
	}


	public void close() {
		isClosed = true;
		if(dialog != null)
			dialog.close();
	}


	public boolean isClosed() {
		// A missing or terminated dialog counts as closed even when close() was never called.
		return isClosed || dialog == null || dialog.getState() == DialogState.TERMINATED;
	}
	
	/** Create and send notify with the account's presence status.
	 * 
	 * @param terminate used when this method behaves as unsubscribe response.
	 * @throws SipException 
	 */
	public void notify(boolean terminate) throws SipException {
		notify(null, terminate);
	}
	
	/** Create and send notify, to be used on subscription timeout or
	 * when presence status for a client changes.
	 * 
	 * @param status the status to send, or null for the account's presence status.
	 * @param terminate used when this method behaves as unsubscribe response.
	 * @throws SipException 
	 */
	public void notify(PresenceStatus status, boolean terminate) throws SipException {
		// Only the flag set by close() is checked here; the dialog state is not consulted.
		if(isClosed)
			return;
		
		SipRequest r = new SipRequest();
		r.setMethod("NOTIFY");
		r.setUserAgent(Phone.getUserAgent());

		Event event = new Event("presence");
		r.setEvent(event);
		
		SubscriptionState subsState = new SubscriptionState();
		// The remaining subscription time picks the Subscription-State. With terminate set, the
		// state is terminated with reason deactivated. Otherwise an expiry of 0 or less gives
		// terminated with reason timeout, and, say, 300 gives active with expires 300.
		int expires = dialog.getTimeUntilExpires();
		if(terminate) {
			// answer to UNSUBSCRIBE
			subsState.setValue("terminated");
			subsState.setReason("deactivated");
		} else {
			if(expires <= 0) {
				// notify started because of subscription timeout
				subsState.setValue("terminated");
				subsState.setReason("timeout");
			} else {
				subsState.setValue("active");
				subsState.setExpires(expires);
			}
		}
		r.setSubscriptionState(subsState);
		// Extra headers that the account keeps under the NOTIFY/presence key are added before the
		// body is set.
		account.insertAdditionalHeadersToMessage("NOTIFY/presence", r);
		// A null status falls back to the account's current presence; its enum name, open or
		// closed, goes to PIDF.generate together with userId.
		PresenceStatus effectiveStatus = (status == null) ? account.getPresenceStatus() : status;
		byte[] body = PIDF.generate(
				userId,
				effectiveStatus.toString()).getBytes();
		r.setBody(body, "application/pidf+xml");
		dialog.createClientTransaction(r, true, this);
	}

	@Override
	public String toString() {
		return "PresenceServer " + (dialog == null ? " no dialog" : dialog.toString());
	}

	/**
	 * Every in-dialog request is handled as a SUBSCRIBE. It is answered 200 OK and followed by a
	 * NOTIFY, which is terminated when the request ends the subscription. The application then
	 * hears of either a removal or an update. Any failure is logged and swallowed, so this
	 * callback never throws.
	 */
	@Override
	public void incomingRequest(NIDialog dialog,
			ServerTransaction transaction, SipRequest r, TransportInfo ti) {
		// another SUBSCRIBE was received in the dialog
		Log.d(TAG, "incoming SUBSCRIBE (within dialog) " + r);
		try {
			sendSubscribeResponse(transaction);
			boolean terminated = NIDialog.isTerminatedSubscribe(r);
			notify(terminated);
			PresenceCallbacks cb = Phone.instance().getPresenceCallbacks();
			if(cb != null) {
				if(terminated) {
					cb.serverSubscriptionRemoved(
							account, 
							userId, 
							PresenceCallbacks.SrvSubsRemovedReason.UNSUBSCRIBBE_RECEIVED);
				} else {
					cb.serverSubscriptionUpdated(account, userId);
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "error in incoming notify callback", e);
		}
	}

	@Override
	public void incomingResponse(NIDialog dialog, ClientTransaction transaction,
			SipResponse r, TransportInfo ti) {
		// NOTIFY client transaction on this dialog receives a response
		int status = r.getStatusCode();
		// Provisional responses are ignored, a 2xx is only logged, and any final non-2xx response
		// ends the subscription.
		if(status >= 200) {
			if(status >= 200 && status < 300) {
				Log.d(TAG, "OK response to NOTIFY ");
			} else {
				PresenceCallbacks cb = Phone.instance().getPresenceCallbacks();
				// Teardown follows the same order as in responseTimeout and transportError: close
				// the dialog, drop the map entry, then inform the application.
				dialog.close();
				account.removePresenceServerFromMap(userId);
				if(cb != null)
					cb.serverSubscriptionRemoved(
							account, 
							userId, 
							PresenceCallbacks.SrvSubsRemovedReason.NOTIFY_BAD_ANSWER);
			}
		}
	}

	@Override
	public boolean responseTimeout(NIDialog dialog, ClientTransaction trn) {
		// Transaction timeout 
		Log.e(TAG, "notify - no response");
		PresenceCallbacks cb = Phone.instance().getPresenceCallbacks();
		dialog.close();
		account.removePresenceServerFromMap(userId);
		if(cb != null)
			cb.serverSubscriptionRemoved(
					account, 
					userId, 
					PresenceCallbacks.SrvSubsRemovedReason.NOTIFY_RESPONSE_TIMEOUT);
		return true;
	}

	@Override
	public boolean transportError(NIDialog dialog, Transaction transaction) {
		// transport error occurred while sending the NOTIFY
		Log.d(TAG, "notify - transport error");
		PresenceCallbacks cb = Phone.instance().getPresenceCallbacks();
		dialog.close();
		account.removePresenceServerFromMap(userId);
		if(cb != null)
			cb.serverSubscriptionRemoved(
					account, 
					userId, 
					PresenceCallbacks.SrvSubsRemovedReason.NOTIFY_TRANSPORT_ERROR);
		return true;
	}

	/**
	 * Each NOTIFY gets a Contact built from the transport chosen for that send and from the
	 * account's user name. If building it fails, the error is only logged and true is still
	 * returned.
	 */
	@Override
	public boolean preSend(NIDialog d, ClientTransaction t, SipRequest r,
			TransportInfo ti) {
		// set local contact to NOTIFY messages
		try {
			Contact contact = TransportManager.getLocalContact(ti, account.getUserName());
			r.setContact(contact);
		} catch (SipException e) {
			Log.e(TAG, "cannot set contact to NOTIFY", e);
		}
		return true;
	}

	@Override
	public SecurityTriad getSecurityTriad(final String realm) {
		return account.getSecurityTriad(realm);
	}

	@Override
	public void incomingCancel(ServerTransaction transaction, SipMessage cancel,
			TransportInfo ti) {
		// CANCEL is ignored
	}

	@Override
	public void transportError(ServerTransaction transaction, Throwable t) {
	}

	/**
	 * The map entry is removed before a final NOTIFY that always reports status closed, whatever
	 * the account's presence is. That NOTIFY is marked terminated with reason timeout when the
	 * dialog reports no time left. The application is told SUBSCRIPTION_EXPIRED even if sending
	 * the NOTIFY failed.
	 */
	@Override
	public boolean resubscribeTimeout(NIDialog dialog) {
		// remote side did not send unsubscribe or resubscribe during expires time
		try {
			Log.d(TAG, "no resubscribe received within expires time");
			account.removePresenceServerFromMap(userId);
			notify(new PresenceStatus(PresenceStatus.PresenceValue.closed), false);
		} catch (SipException e) {
			Log.d(TAG, "cannot send notify when server dialog expired", e);
		}
		PresenceCallbacks cb = Phone.instance().getPresenceCallbacks();
		if(cb != null)
			cb.serverSubscriptionRemoved(account, userId, PresenceCallbacks.SrvSubsRemovedReason.SUBSCRIPTION_EXPIRED);
		return true;
	}
}
