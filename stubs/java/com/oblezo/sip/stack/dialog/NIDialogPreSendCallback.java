/*
 * Stand-in for the SIP library's NIDialogPreSendCallback (the library can't be had here).
 */
package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;

public interface NIDialogPreSendCallback {

	/** Called just before the request goes out over ti; returning false keeps it from being sent. */
	boolean preSend(NIDialog d, ClientTransaction t, SipRequest r, TransportInfo ti);
}
