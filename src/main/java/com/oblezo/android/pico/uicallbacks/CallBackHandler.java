/*
 * Keeps three static listener lists, and each fire method calls every listener of its list on the
 * caller's thread. Registering a listener that is already there adds nothing, and a listener stays
 * referenced until it is unregistered. The copy-on-write lists let a listener unregister itself,
 * or another thread register one, while a loop walks a list; each loop sees the list as it was
 * when the loop began.
 */
package com.oblezo.android.pico.uicallbacks;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the screens about changes of the login state, the SIP register response and the
 * Pelephone IN state. Callbacks may come from any thread.
 */
public class CallBackHandler {

	public interface LoginStateChangeGUI {
		void loginStateChangeGUI();
	}

	public interface LoginStateChangeResponse {
		void LoginStateChangeResponse();
	}

	public interface PelephoneInCallback {
		void onChange(boolean inUse);
	}

	private static final CopyOnWriteArrayList<LoginStateChangeGUI> loginStateChangeGUIs = new CopyOnWriteArrayList<LoginStateChangeGUI>();
	private static final CopyOnWriteArrayList<LoginStateChangeResponse> loginStateChangeResponses = new CopyOnWriteArrayList<LoginStateChangeResponse>();
	private static final CopyOnWriteArrayList<PelephoneInCallback> pelephoneInCallbacks = new CopyOnWriteArrayList<PelephoneInCallback>();

	public static void registerLoginStateChangeGUICallBack(LoginStateChangeGUI cb) {
		loginStateChangeGUIs.addIfAbsent(cb);
	}

	public static void unregisterLoginStateChangeGUICallBack(LoginStateChangeGUI cb) {
		loginStateChangeGUIs.remove(cb);
	}

	public static void registerLoginStateChangeResponse(LoginStateChangeResponse cb) {
		loginStateChangeResponses.addIfAbsent(cb);
	}

	public static void unregisterLoginStateChangeResponse(LoginStateChangeResponse cb) {
		loginStateChangeResponses.remove(cb);
	}

	public static void registerPelephoneInCallback(PelephoneInCallback cb) {
		pelephoneInCallbacks.addIfAbsent(cb);
	}

	public static void unregisterPelephoneInCallback(PelephoneInCallback cb) {
		pelephoneInCallbacks.remove(cb);
	}

	public static void loginStateChangedGUI() {
		// A listener that throws ends the loop, and the listeners after it are not called for that
		// change.
		for (LoginStateChangeGUI cb : loginStateChangeGUIs)
			cb.loginStateChangeGUI();
	}

	/** Fired after a register response, once its billing header is stored. */
	public static void loginStateChangeResponse() {
		for (LoginStateChangeResponse cb : loginStateChangeResponses)
			cb.LoginStateChangeResponse();
	}

	public static void pelephoneInChanged(boolean inUse) {
		for (PelephoneInCallback cb : pelephoneInCallbacks)
			cb.onChange(inUse);
	}
}
