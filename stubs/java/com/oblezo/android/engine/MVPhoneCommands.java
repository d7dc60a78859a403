package com.oblezo.android.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.oblezo.android.pico.uicallbacks.CallBackHandler;

/**
 * Stand-in for the native phone engine's command facade (com.oblezo.android.engine.MVPhoneCommands).
 * It keeps the state the application reads (account, registration, sessions) and calls the
 * application's callbacks the way the engine does; it sends no SIP traffic. login() registers
 * when an account is set and the network is up; logout() unregisters and then runs the logout
 * callback from the engine's thread.
 */
public class MVPhoneCommands {

	/** Set by the engine when a SIP ALG on the network mangles the registration. */
	public static boolean isSipAlgNetwork = false;

	private static boolean phoneInitialized = false;
	private static boolean registered = false;
	private static boolean networkAvailable = true;
	private static int loginState = 0;
	private static String accountUser;
	private static final List<Object> sessions = new ArrayList<Object>();
	private static Runnable logoutCallback;
	private static int logoutTimeout;

	/** Starts the engine's thread. */
	public static synchronized void init() {
		phoneInitialized = true;
	}

	public static synchronized boolean isPhoneInitialized() {
		return phoneInitialized;
	}

	public static synchronized void setPhoneInitialized(boolean initialized) {
		phoneInitialized = initialized;
	}

	/** The network changed: without one nothing stays registered. */
	public static synchronized void networkChanged(boolean available) {
		networkAvailable = available;
		if (!available)
			registered = false;
	}

	public static void login() {
		synchronized (MVPhoneCommands.class) {
			if (accountUser != null && networkAvailable) {
				registered = true;
				loginState = 1;
			}
		}
		CallBackHandler.loginStateChangeResponse();
		CallBackHandler.loginStateChangedGUI();
	}

	public static void logout() {
		final Runnable callback;
		final int timeout;
		synchronized (MVPhoneCommands.class) {
			registered = false;
			loginState = 0;
			callback = logoutCallback;
			timeout = logoutTimeout;
			logoutCallback = null;
		}
		CallBackHandler.loginStateChangedGUI();
		if (callback != null) {
			// the unregister completes (or times out) on the engine's thread
			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(Math.min(100, Math.max(0, timeout)));
					} catch (InterruptedException e) {
						return;
					}
					callback.run();
				}
			}).start();
		}
	}

	/** Runs once the next logout's unregister finished or timeoutMs passed. */
	public static synchronized void setLogoutCallback(int timeoutMs, Runnable callback) {
		logoutTimeout = timeoutMs;
		logoutCallback = callback;
	}

	public static synchronized boolean isRegistered() {
		return registered;
	}

	public static synchronized void setRegisteredState(boolean state) {
		registered = state;
	}

	/** The engine's report of a login state change (0 = logged out). */
	public static void loginStateChanged(int state, int reason) {
		synchronized (MVPhoneCommands.class) {
			loginState = state;
		}
		CallBackHandler.loginStateChangedGUI();
	}

	public static synchronized int getLoginState() {
		return loginState;
	}

	public static synchronized void hangupAll() {
		sessions.clear();
	}

	public static synchronized boolean isIncomingCall() {
		return false;
	}

	public static synchronized boolean isActiveCall() {
		return !sessions.isEmpty();
	}

	public static synchronized Collection<Object> getSessions() {
		return new ArrayList<Object>(sessions);
	}

	public static synchronized void updateStunServer() {
	}

	public static synchronized boolean isAccountSet() {
		return accountUser != null;
	}

	public static synchronized void clearAccounts() {
		accountUser = null;
		registered = false;
	}
}
