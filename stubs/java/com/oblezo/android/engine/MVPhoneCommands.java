package com.oblezo.android.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.sip.stack.SipException;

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
	private static String accountDomain;
	private static String proxyIp;
	private static int proxyPort;
	private static TransportType transport;
	private static final Map<String, String> registerHeaders = new LinkedHashMap<String, String>();
	private static String[] codecs;
	private static boolean cmsCodecs;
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

	/** Sets the SIP account the next login() registers. */
	public static synchronized void updateAccount(String user, String userId, String password, String displayName,
			String domain, TransportType transportType, String ip, int port) throws SipException {
		if (user == null || ip == null || port <= 0)
			throw new SipException("incomplete SIP account");
		accountUser = user;
		accountDomain = domain;
		proxyIp = ip;
		proxyPort = port;
		transport = transportType;
	}

	/** "user@domain via ip:port/transport", null without an account. */
	public static synchronized String getAccount() {
		return accountUser == null ? null
				: accountUser + "@" + accountDomain + " via " + proxyIp + ":" + proxyPort + "/" + transport;
	}

	/** Use the codec list of the CMS configuration. */
	public static synchronized void setCodecsForCms(boolean video) {
		cmsCodecs = true;
	}

	/** Use the given codec list. */
	public static synchronized void setCodecs(String[] codecList, boolean video, boolean enablePTime) {
		codecs = codecList.clone();
		cmsCodecs = false;
	}

	/** A header sent with every REGISTER. */
	public static synchronized void addRegisterHeader(String name, String value) {
		registerHeaders.put(name, value);
	}

	public static synchronized void removeRegisterHeader(String name) {
		registerHeaders.remove(name);
	}

	public static synchronized Map<String, String> getRegisterHeaders() {
		return new LinkedHashMap<String, String>(registerHeaders);
	}
}
