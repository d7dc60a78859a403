/*
 * Typed getters and setters over one private SharedPreferences file, each reading a single key
 * with a fixed default. A few keys are built per customer as a prefix plus the customer id. Every
 * write commits at once, so a read right after a set returns the new value. The domain and the
 * local connection policy are read from Prefs2's file instead, and a push call's parameters are
 * written and read together as one group.
 */
package com.oblezo.android.pico.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.c2dm.C2dmCallParams;
import com.oblezo.android.pico.login.ConnectionManager;

/**
 * The user's login and settings, kept in SharedPreferences.
 */
public class Prefs {

	private static final String PREFS_NAME = "pico_prefs";

	/**
	 * The file is looked up on each call through AndroidAdapter's context, so that context must
	 * exist before any preference is used.
	 */
	private static SharedPreferences prefs() {
		return AndroidAdapter.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static String getString(String key, String def) {
		return prefs().getString(key, def);
	}

	private static void putString(String key, String value) {
		// commit writes synchronously and blocks the calling thread until the file is written.
		prefs().edit().putString(key, value).commit();
	}

	private static boolean getBoolean(String key, boolean def) {
		return prefs().getBoolean(key, def);
	}

	private static void putBoolean(String key, boolean value) {
		prefs().edit().putBoolean(key, value).commit();
	}

	private static int getInt(String key, int def) {
		return prefs().getInt(key, def);
	}

	private static void putInt(String key, int value) {
		prefs().edit().putInt(key, value).commit();
	}

	public static String getAccessToken() {
		return getString("accessToken", null);
	}

	public static void setAccessToken(String token) {
		putString("accessToken", token);
	}

	public static boolean getCallInterceptionEnabledChange() {
		return getBoolean("callInterceptionEnabledChange", false);
	}

	public static void setCallInterceptionEnabledChange(boolean change) {
		putBoolean("callInterceptionEnabledChange", change);
	}

	/**
	 * The state is stored by constant name, and NOT_SET is returned while nothing is stored. A
	 * stored name that is not a constant of CallInterceptionState makes valueOf throw
	 * IllegalArgumentException.
	 */
	public static PrefsEnum.CallInterceptionState isCallInterceptionEnabled() {
		return PrefsEnum.CallInterceptionState.valueOf(getString("callInterceptionEnabled",
				PrefsEnum.CallInterceptionState.NOT_SET.name()));
	}

	public static void setCallInterceptionEnabled(PrefsEnum.CallInterceptionState state) {
		putString("callInterceptionEnabled", state.name());
	}

	/** The ConnectivityManager type of the last network, -1 when none. */
	public static int getConnectionType() {
		return getInt("connectionType", -1);
	}

	public static void setConnectionType(int type) {
		putInt("connectionType", type);
	}

	public static String getCustomerId() {
		return getString("customerId", null);
	}

	public static void setCustomerId(String customerId) {
		putString("customerId", customerId);
	}

	public static String getUsername() {
		return getString("userName", null);
	}

	public static void setUserName(String userName) {
		putString("userName", userName);
	}

	/** The domain the user logs in to, as the login stores it. */
	public static String getDomain() {
		return Prefs2.getString(Prefs2.PF.UPC_DOMAIN);
	}

	public static String getLoginPhoneNumber() {
		return getString("loginPhoneNumber", null);
	}

	public static void setLoginPhoneNumber(String phoneNumber) {
		putString("loginPhoneNumber", phoneNumber);
	}

	public static String getSPUuid() {
		return getString("spUuid", null);
	}

	public static void setSPUuid(String uuid) {
		putString("spUuid", uuid);
	}

	/**
	 * Keys are built per customer, so customer "42" writes "uuid_42" and several customers' values
	 * live side by side.
	 */
	public static void setUUID(String customerId, String uuid) {
		putString("uuid_" + customerId, uuid);
	}

	public static void setActivated(String customerId, boolean activated) {
		putBoolean("activated_" + customerId, activated);
	}

	/**
	 * False for a customer never marked activated.
	 */
	public static boolean isActivated(String customerId) {
		return getBoolean("activated_" + customerId, false);
	}

	public static void setDeviceRegistrationID(String id) {
		putString("deviceRegistrationID", id);
	}

	public static boolean getRememberMe() {
		return getBoolean("rememberMe", false);
	}

	public static void setRememberMe(boolean rememberMe) {
		putBoolean("rememberMe", rememberMe);
	}

	public static boolean isAppOpen() {
		return getBoolean("appOpen", false);
	}

	public static void setAppOpen(boolean open) {
		putBoolean("appOpen", open);
	}

	/** The application on/off switch of the settings screen; on by default. */
	public static boolean getEnableApllicationOnModeChange() {
		return getBoolean("enableApplicationOn", true);
	}

	public static void setEnableApllicationOnModeChange(boolean on) {
		putBoolean("enableApplicationOn", on);
	}

	public static boolean isAutoStartupMode() {
		return getBoolean("autoStartupMode", false);
	}

	public static void setAutoStartupMode(boolean mode) {
		putBoolean("autoStartupMode", mode);
	}

	public static boolean getEnableAutoStartupModeChange() {
		return getBoolean("enableAutoStartupModeChange", false);
	}

	public static void setEnableAutoStartupModeChange(boolean change) {
		putBoolean("enableAutoStartupModeChange", change);
	}

	public static boolean getDisplayUpdateVersionMsg() {
		return getBoolean("displayUpdateVersionMsg", false);
	}

	public static void setDisplayUpdateVersionMsg(boolean display) {
		putBoolean("displayUpdateVersionMsg", display);
	}

	public static String getLastUpdateVersionMsg() {
		return getString("lastUpdateVersionMsg", "");
	}

	public static void setLastUpdateVersionMsg(String msg) {
		putString("lastUpdateVersionMsg", msg);
	}

	/**
	 * The local connection policy is the one stored value Prefs2 LOCAL_CONNECTION_POLICY (its
	 * ordinal, -1 when unset = NONE).
	 */
	public static ConnectionManager.LocalConnectionPolicy getLocalConnectionPolicy() {
		// Prefs2.getInt returns -1 for a key never set. For example, 1 gives values[1], while -1
		// or a number past the last constant gives NONE.
		int policy = Prefs2.getInt(Prefs2.PF.LOCAL_CONNECTION_POLICY);
		ConnectionManager.LocalConnectionPolicy[] values = ConnectionManager.LocalConnectionPolicy.values();
		return policy >= 0 && policy < values.length ? values[policy] : ConnectionManager.LocalConnectionPolicy.NONE;
	}

	public static void setLocalConnectionPolicy(ConnectionManager.LocalConnectionPolicy policy) {
		// The ordinal is stored, so reordering or inserting constants in LocalConnectionPolicy
		// changes what the stored numbers mean.
		Prefs2.setInt(Prefs2.PF.LOCAL_CONNECTION_POLICY, policy.ordinal());
	}

	public static boolean getPushMode() {
		return getBoolean("pushMode", false);
	}

	public static void setPushMode(boolean pushMode) {
		putBoolean("pushMode", pushMode);
	}

	public static void setPushModeCallParams(String callId, String callerId, String from, String to, String host,
			String port, String transport, long expiryTime) {
		// All eight values go into one editor and one commit, so they are stored together.
		prefs().edit().putString("push_callId", callId).putString("push_callerId", callerId)
				.putString("push_from", from).putString("push_to", to).putString("push_host", host)
				.putString("push_port", port).putString("push_transport", transport)
				.putLong("push_expiry", expiryTime).commit();
	}

	public static C2dmCallParams getPushModeCallParams() {
		SharedPreferences p = prefs();
		// A missing field reads as null, and a missing expiry as 0.
		return new C2dmCallParams(p.getString("push_callId", null), p.getString("push_callerId", null),
				p.getString("push_from", null), p.getString("push_to", null), p.getString("push_host", null),
				p.getString("push_port", null), p.getString("push_transport", null), p.getLong("push_expiry", 0));
	}

	/** True while a push call's parameters are stored and not yet expired. */
	public static boolean getPushModeCallState() {
		C2dmCallParams params = getPushModeCallParams();
		// With nothing stored, callId is null and the expiry is 0, and the time check alone would
		// already fail. A stored call counts only until its expiry time in milliseconds passes.
		return params.getCallId() != null && System.currentTimeMillis() < params.getExpiryTime();
	}

	public static boolean isPushServiceEnabled() {
		return getBoolean("pushServiceEnabled", false);
	}

	public static void setPushServiceEnabled(boolean enabled) {
		putBoolean("pushServiceEnabled", enabled);
	}

	public static void setAppRatingInitialMessageInterval(String customerId, int interval) {
		// Per-customer like the keys above, for example "appRatingInitial_42".
		putInt("appRatingInitial_" + customerId, interval);
	}

	public static void setAppRatingSecondaryMessageInterval(String customerId, int interval) {
		putInt("appRatingSecondary_" + customerId, interval);
	}

	/** How many offline logins are allowed in a row; -1 when the CMS gave no limit. */
	public static int getOfflineModeMaxCounter() {
		return getInt("offlineModeMaxCounter", -1);
	}

	public static void setOfflineModeMaxCounter(int max) {
		putInt("offlineModeMaxCounter", max);
	}

	public static int getOfflineModeCounter() {
		// Starts at 0 when nothing is stored, unlike the maximum above, which defaults to -1.
		return getInt("offlineModeCounter", 0);
	}

	public static void setOfflineModeCounter(int counter) {
		putInt("offlineModeCounter", counter);
	}
}
