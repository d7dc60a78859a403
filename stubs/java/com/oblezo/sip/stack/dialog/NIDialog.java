/*
 * Stand-in for the SIP library's NIDialog (the library can't be had here): a non-INVITE dialog (here
 * the server side of a SUBSCRIBE) over a javax.sip dialog. It keeps the subscription's expiry and
 * calls resubscribeTimeout when it runs out, answers a 401/407 with the security triad, and ends
 * when a NOTIFY with Subscription-State terminated is sent.
 */
package com.oblezo.sip.stack.dialog;

import java.text.ParseException;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.sip.Dialog;
import javax.sip.SipListener;
import javax.sip.header.AuthorizationHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.Header;
import javax.sip.header.ProxyAuthenticateHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.header.WWWAuthenticateHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.message.auth.SecurityTriad;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;

public class NIDialog {

	/** The expiry a SUBSCRIBE without Expires gets (presence's default). */
	static final int DEFAULT_EXPIRES = 3600;
	private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();
	private static final Timer TIMER = new Timer("NIDialog expiry", true);
	private static final SipListener LISTENER = new Dispatcher();

	final Dialog dialog;
	final TransportInfo ti;
	final NIDialogCallbacks callbacks;
	private final NIDialogPreSendCallback preSend;
	ClientAuthenticationCallbacks auth;
	private TransportInfo outboundProxy;
	private long expiresAt;
	private TimerTask expiry;
	volatile boolean closed;

	private NIDialog(Dialog dialog, TransportInfo ti, NIDialogCallbacks callbacks, NIDialogPreSendCallback preSend) {
		this.dialog = dialog;
		this.ti = ti;
		this.callbacks = callbacks;
		this.preSend = preSend;
		dialog.setApplicationData(this);
	}

	/** The javax.sip listener that hands the stack's events to the dialogs. */
	public static SipListener stackListener() {
		return LISTENER;
	}

	public static NIDialog createServerDialog(ServerTransaction st, NIDialogCallbacks callbacks, NIDialogPreSendCallback preSend) throws SipException {
		try {
			Dialog d = st.getTI().getProvider().getNewDialog(st.getJainTransaction());
			return new NIDialog(d, st.getTI(), callbacks, preSend);
		} catch (javax.sip.SipException e) {
			throw new SipException("cannot create dialog", e);
		}
	}

	/** True for a SUBSCRIBE that ends its subscription (Expires: 0). */
	public static boolean isTerminatedSubscribe(SipRequest r) {
		return Request.SUBSCRIBE.equals(r.getMethod()) && r.getExpires() == 0;
	}

	public void setClientAuthenticationCallbacks(ClientAuthenticationCallbacks auth) {
		this.auth = auth;
	}

	public void setOutboundProxy(TransportInfo proxy) {
		this.outboundProxy = proxy;
	}

	/** Sends the response; a 2xx to a SUBSCRIBE (re)starts the subscription's expiry. */
	public void sendResponse(ServerTransaction st, SipResponse response) throws SipException {
		int status = response.getStatusCode();
		if (status >= 200 && status < 300 && Request.SUBSCRIBE.equals(st.getInitialRequest().getMethod())) {
			Message m = response.getMessage();
			if (m.getHeader(ContactHeader.NAME) == null) {
				ToHeader to = (ToHeader) m.getHeader(ToHeader.NAME);
				response.setContact(TransportManager.getLocalContact(ti, ((javax.sip.address.SipURI) to.getAddress().getURI()).getUser()));
			}
			if (response.getExpires() < 0)
				response.setExpires(DEFAULT_EXPIRES);
			startExpiry(response.getExpires());
		}
		st.sendResponse(response);
	}

	private synchronized void startExpiry(int seconds) {
		if (expiry != null)
			expiry.cancel();
		expiresAt = System.currentTimeMillis() + seconds * 1000L;
		expiry = null;
		if (seconds > 0) {
			expiry = new TimerTask() {
				@Override
				public void run() {
					if (!closed && callbacks.resubscribeTimeout(NIDialog.this))
						close();
				}
			};
			TIMER.schedule(expiry, seconds * 1000L);
		}
	}

	/** Seconds left of the subscription, 0 once it has run out. */
	public synchronized int getTimeUntilExpires() {
		long ms = expiresAt - System.currentTimeMillis();
		return ms <= 0 ? 0 : (int) ((ms + 999) / 1000);
	}

	/** Makes the request in the dialog from r's method, headers and body, and sends it if asked. */
	public ClientTransaction createClientTransaction(SipRequest r, boolean send, NIDialogPreSendCallback preSend) throws SipException {
		ClientTransaction ct;
		try {
			Request req = dialog.createRequest(r.getMethod());
			Message src = r.getMessage();
			for (Iterator<?> names = src.getHeaderNames(); names.hasNext();) {
				String name = (String) names.next();
				if (name.equalsIgnoreCase(ContentLengthHeader.NAME))
					continue;
				req.removeHeader(name);
				for (ListIterator<?> hs = src.getHeaders(name); hs.hasNext();)
					req.addHeader((Header) hs.next());
			}
			if (src.getRawContent() != null)
				req.setContent(src.getRawContent(), (ContentTypeHeader) src.getHeader(ContentTypeHeader.NAME));
			if (outboundProxy != null && outboundProxy.getProxyHost() != null)
				req.addFirst(TransportManager.HEADERS.createRouteHeader(TransportManager.ADDRESSES.createAddress(
						"<sip:" + outboundProxy.getProxyHost() + ":" + outboundProxy.getProxyPort() + ";lr>")));
			r.setMessage(req);
			ct = new ClientTransaction(ti.getProvider().getNewClientTransaction(req), this,
					preSend != null ? preSend : this.preSend, r, ti);
		} catch (ParseException | javax.sip.SipException e) {
			throw new SipException("cannot create " + r.getMethod(), e);
		}
		if (send)
			send(ct);
		return ct;
	}

	private void send(ClientTransaction ct) throws SipException {
		SipRequest r = ct.getRequest();
		if (ct.getPreSend() != null && !ct.getPreSend().preSend(this, ct, r, ti))
			return;
		try {
			dialog.sendRequest(ct.getJainTransaction());
		} catch (javax.sip.SipException e) {
			if (!callbacks.transportError(this, ct))
				throw new SipException("cannot send " + r.getMethod(), e);
			return;
		}
		if (Request.NOTIFY.equals(r.getMethod())) {
			com.oblezo.sip.stack.message.SipHeader state = r.getHeader("Subscription-State");
			if (state != null && state.getBody().startsWith("terminated"))
				close();
		}
	}

	/** Answers a digest challenge (RFC 2617) with the security triad; false when it can't. */
	boolean answerChallenge(ClientTransaction ct, Response challenge) {
		try {
			boolean proxy = challenge.getStatusCode() == Response.PROXY_AUTHENTICATION_REQUIRED;
			WWWAuthenticateHeader c = (WWWAuthenticateHeader) challenge.getHeader(proxy ? ProxyAuthenticateHeader.NAME : WWWAuthenticateHeader.NAME);
			SecurityTriad t = auth.getSecurityTriad(c.getRealm());
			if (t == null)
				return false;
			Request req = (Request) ct.getJainTransaction().getRequest().clone();
			String uri = req.getRequestURI().toString();
			String cnonce = Long.toHexString(RANDOM.nextLong());
			String ha1 = md5(t.getUserName() + ":" + c.getRealm() + ":" + t.getPassword());
			String ha2 = md5(req.getMethod() + ":" + uri);
			boolean qop = c.getQop() != null && c.getQop().contains("auth");
			AuthorizationHeader a = proxy ? TransportManager.HEADERS.createProxyAuthorizationHeader(c.getScheme())
					: TransportManager.HEADERS.createAuthorizationHeader(c.getScheme());
			a.setUsername(t.getUserName());
			a.setRealm(c.getRealm());
			a.setNonce(c.getNonce());
			a.setURI(req.getRequestURI());
			if (c.getOpaque() != null)
				a.setOpaque(c.getOpaque());
			if (qop) {
				a.setQop("auth");
				a.setCNonce(cnonce);
				a.setNonceCount(1);
			}
			a.setResponse(md5(ha1 + ":" + c.getNonce() + (qop ? ":00000001:" + cnonce + ":auth" : "") + ":" + ha2));
			req.setHeader(a);
			((ViaHeader) req.getHeader(ViaHeader.NAME)).setBranch("z9hG4bK" + Long.toHexString(RANDOM.nextLong()));
			javax.sip.ClientTransaction retry = ti.getProvider().getNewClientTransaction(req);
			new ClientTransaction(retry, this, ct.getPreSend(), new SipRequest(req), ti).challenged = true;
			dialog.sendRequest(retry);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static String md5(String s) throws java.security.NoSuchAlgorithmException {
		byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		return String.format("%032x", new java.math.BigInteger(1, d));
	}

	public DialogState getState() {
		javax.sip.DialogState s = dialog.getState();
		if (closed || s == javax.sip.DialogState.TERMINATED)
			return DialogState.TERMINATED;
		return s == javax.sip.DialogState.CONFIRMED ? DialogState.CONFIRMED : DialogState.EARLY;
	}

	public synchronized void close() {
		closed = true;
		if (expiry != null)
			expiry.cancel();
		dialog.delete();
	}

	@Override
	public String toString() {
		return "NIDialog " + dialog.getDialogId() + " " + getState();
	}
}
