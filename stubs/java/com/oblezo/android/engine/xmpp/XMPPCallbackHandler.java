package com.oblezo.android.engine.xmpp;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the XMPP client's callback registry (com.oblezo.android.engine.xmpp.XMPPCallbackHandler):
 * tells the screens when the XMPP connection goes up or down.
 */
public class XMPPCallbackHandler {

	public interface XMPPStateChangedCallback {
		void xmppStateChanged(boolean connected);
	}

	private static final CopyOnWriteArrayList<XMPPStateChangedCallback> callbacks = new CopyOnWriteArrayList<XMPPStateChangedCallback>();

	public static void registerXMPPStateChangedCallback(XMPPStateChangedCallback cb) {
		callbacks.addIfAbsent(cb);
	}

	public static void unregisterXMPPStateChangedCallback(XMPPStateChangedCallback cb) {
		callbacks.remove(cb);
	}

	static void xmppStateChanged(boolean connected) {
		for (XMPPStateChangedCallback cb : callbacks)
			cb.xmppStateChanged(connected);
	}
}
