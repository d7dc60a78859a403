package com.oblezo.android.pico.login;

import android.content.Context;
import android.net.ConnectivityManager;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import android.telephony.TelephonyManager;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.policy.ACLocationManagerWrapper;
import com.oblezo.android.pico.policy.CallPolicy;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.network.NetworkUtils;

/**
 * The client's connection state as the screens show it, and the local connection policy.
 */
public class ConnectionManager {

	/** Stored by ordinal (Prefs2 LOCAL_CONNECTION_POLICY): keep the order. */
	public enum LocalConnectionPolicy {
		NONE, AUTOMATIC, WIFI_ONLY, THIRD_GENARATION_ONLY, BOTH_NETWORKS
	}

	public enum ClientActivateState {
		ENABLED, DISABLED, ENABLED_AND_OFFLINE
	}

	public enum ConnectionRegisterState {
		SIP_ALG, REGISTERED_WIFI, REGISTERED_MOBILE_DATA, NOT_REGISTERED_WIFI, NOT_REGISTERED_MOBILE_DATA,
		NOT_REGISTERED_NO_CONNECTION
	}

	public enum ConnectionState {
		WIFI_NETWORK, MOBILE_NETWORK, NO_CONNECTION
	}

	public enum VoipPolicyResult {
		ALLOWED, NOT_ALLOWED, LOCATION_SERVICE_DISABLED
	}

	private static ConnectivityManager connectivityManager() {
		return (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static ConnectionState getNetworkType() {
		// Mapped by name: every NetworkUtils type name must be a ConnectionState constant, or
		// valueOf throws IllegalArgumentException.
		return ConnectionState.valueOf(NetworkUtils.getNetworkType(connectivityManager()).name());
	}

	/** Off when the user switched the application off, else on and registered or not. */
	public static ClientActivateState getClientActivateState() {
		// The user's switch comes first, so switched off gives DISABLED even while registered.
		if (!Prefs.getEnableApllicationOnModeChange())
			return ClientActivateState.DISABLED;
		return MVPhoneCommands.isRegistered() ? ClientActivateState.ENABLED : ClientActivateState.ENABLED_AND_OFFLINE;
	}

	/**
	 * @param pushCall a push call is being set up, which counts as registered
	 */
	public static ConnectionRegisterState getConnectionRegisterState(boolean pushCall) {
		// A SIP ALG network is reported ahead of the network type and the registration.
		if (MVPhoneCommands.isSipAlgNetwork)
			return ConnectionRegisterState.SIP_ALG;
		boolean registered = MVPhoneCommands.isRegistered() || pushCall;
		switch (getNetworkType()) {
		case WIFI_NETWORK:
			return registered ? ConnectionRegisterState.REGISTERED_WIFI : ConnectionRegisterState.NOT_REGISTERED_WIFI;
		case MOBILE_NETWORK:
			return registered ? ConnectionRegisterState.REGISTERED_MOBILE_DATA
					: ConnectionRegisterState.NOT_REGISTERED_MOBILE_DATA;
		default:
			// With no connection, neither the registration nor the push call matters.
			return ConnectionRegisterState.NOT_REGISTERED_NO_CONNECTION;
		}
	}

	/** A local policy is set (by the CMS default or the user). */
	public static boolean isLocalConnectionPolicyEnabled() {
		return Prefs.getLocalConnectionPolicy() != LocalConnectionPolicy.NONE;
	}

	/** Whether the current network may be used under the given local policy. */
	public static boolean checkLocalConnectionPolicy(LocalConnectionPolicy policy) {
		ConnectionState state = getNetworkType();
		// No connection fails every policy, NONE and AUTOMATIC included.
		if (state == ConnectionState.NO_CONNECTION)
			return false;
		switch (policy) {
		case WIFI_ONLY:
			return state == ConnectionState.WIFI_NETWORK;
		case THIRD_GENARATION_ONLY:
			return state == ConnectionState.MOBILE_NETWORK;
		// NONE, AUTOMATIC and BOTH_NETWORKS allow any connected network.
		default:
			return true;
		}
	}

	public static VoipPolicyResult checkVoipPolicy() {
		return checkVoipPolicy(true);
	}

	/**
	 * Whether the login's VoIP policy rules allow calls on the current network (operator and kind
	 * of network).
	 *
	 * @param withLocation under use_location_service, a disabled location service gives
	 *            LOCATION_SERVICE_DISABLED
	 */
	public static VoipPolicyResult checkVoipPolicy(boolean withLocation) {
		if (withLocation && PicoUtils.getStringBoolean(R.string.use_location_service)
				&& !ACLocationManagerWrapper.isLocationServiceEnabled())
			return VoipPolicyResult.LOCATION_SERVICE_DISABLED;
		TelephonyManager tm = (TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm == null ? null : tm.getNetworkOperator();
		// The operator's first three digits are the MCC and the rest the MNC, so "12345" gives
		// "123" and "45". A null or shorter operator gives two empty strings, and a three-digit
		// one gives an empty MNC.
		String mcc = operator != null && operator.length() >= 3 ? operator.substring(0, 3) : "";
		String mnc = operator != null && operator.length() > 3 ? operator.substring(3) : "";
		CallPolicy policy = CallPolicy.getCurrent();
		// With no current policy, every network is allowed.
		return policy == null || policy.isAllowed(mcc, mnc, getNetworkType() == ConnectionState.WIFI_NETWORK) ? VoipPolicyResult.ALLOWED
				: VoipPolicyResult.NOT_ALLOWED;
	}
}
