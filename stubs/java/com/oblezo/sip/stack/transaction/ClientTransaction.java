/*
 * Stand-in for the SIP library's ClientTransaction (the library can't be had here) over a javax.sip
 * client transaction of a dialog.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.dialog.NIDialog;
import com.oblezo.sip.stack.dialog.NIDialogPreSendCallback;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transport.TransportInfo;

public class ClientTransaction extends Transaction {

	private final javax.sip.ClientTransaction ct;
	private final NIDialog dialog;
	private final NIDialogPreSendCallback preSend;
	/** Set on the transaction that already answers a challenge, so a second one is not answered. */
	public boolean challenged;

	public ClientTransaction(javax.sip.ClientTransaction ct, NIDialog dialog, NIDialogPreSendCallback preSend,
			SipRequest request, TransportInfo ti) {
		super(request, ti);
		this.ct = ct;
		this.dialog = dialog;
		this.preSend = preSend;
		ct.setApplicationData(this);
	}

	public javax.sip.ClientTransaction getJainTransaction() {
		return ct;
	}

	public NIDialog getDialog() {
		return dialog;
	}

	public NIDialogPreSendCallback getPreSend() {
		return preSend;
	}

	public SipRequest getRequest() {
		return request;
	}
}
