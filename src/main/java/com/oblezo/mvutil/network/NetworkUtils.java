package com.oblezo.mvutil.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

/**
 * The state of the device's network connection.
 */
public class NetworkUtils {

	public enum ConnectionState {
		WIFI_NETWORK, MOBILE_NETWORK, NO_CONNECTION
	}

	public static boolean isNetworkConnected(ConnectivityManager cm) {
		// A null manager counts as no connection.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** ConnectivityManager.TYPE_* of the connected network, -1 when none. */
	public static int getNetworkTypeAsInt(ConnectivityManager cm) {
		// -1 is the no-connection mark that getNetworkType checks for.
		return isNetworkConnected(cm) ? cm.getActiveNetworkInfo().getType() : -1;
	}

	public static ConnectionState getNetworkType(ConnectivityManager cm) {
		int type = getNetworkTypeAsInt(cm);
		if (type == -1)
			return ConnectionState.NO_CONNECTION;
		// Every connected type other than Wi-Fi, such as Ethernet, is reported as mobile.
		return type == ConnectivityManager.TYPE_WIFI ? ConnectionState.WIFI_NETWORK : ConnectionState.MOBILE_NETWORK;
	}

	/** The Wi-Fi SSID on Wi-Fi, else the mobile operator's name. */
	public static String returnNetworkName(Context context) {
		return returnNetworkName(context, true);
	}

	/**
	 * @param wifi true for the name of the Wi-Fi network, false for the mobile operator's name
	 */
	public static String returnNetworkName(Context context, boolean wifi) {
		if (wifi) {
			// The Wi-Fi service is taken from the application context.
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm == null ? null : wm.getConnectionInfo();
			String ssid = info == null ? null : info.getSSID();
			// SSIDs come in double quotes when they are UTF-8, and the quotes are stripped:
			// "\"home\"" gives "home". Null gives "".
			return ssid == null ? "" : ssid.replace("\"", "");
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String name = tm == null ? null : tm.getNetworkOperatorName();
		// Never null. A missing service or name gives the empty string.
		return name == null ? "" : name;
	}
}
