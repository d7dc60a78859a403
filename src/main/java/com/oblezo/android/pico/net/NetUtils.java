package com.oblezo.android.pico.net;

import java.util.List;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.oblezo.android.infra.AndroidAdapter;

/**
 * The configuration and security of the Wi-Fi network in use.
 */
public class NetUtils {

	public static final int SECURITY_NONE = 0;
	public static final int SECURITY_WEP = 1;
	public static final int SECURITY_PSK = 2;
	public static final int SECURITY_EAP = 3;

	/** The stored configuration of the connected Wi-Fi network, null when none is found. */
	@SuppressWarnings("deprecation")
	public static WifiConfiguration getCurrentWifiConfiguration() {
		WifiManager wm = (WifiManager) AndroidAdapter.getContext().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm.getConnectionInfo();
		List<WifiConfiguration> networks = wm.getConfiguredNetworks();
		if (info == null || networks == null)
			return null;
		for (WifiConfiguration config : networks) {
			// The first configured network matching either the connection's network id or its SSID
			// is returned, so an id match is not needed.
			if (config.networkId == info.getNetworkId()
					|| (config.SSID != null && config.SSID.equals(info.getSSID())))
				return config;
		}
		return null;
	}

	/** SECURITY_NONE for an open network, else the kind of its security. */
	@SuppressWarnings("deprecation")
	public static int getSecurity(WifiConfiguration config) {
		// PSK is checked first, so a configuration that allows both PSK and EAP counts as PSK.
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK))
			return SECURITY_PSK;
		if (config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP)
				|| config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X))
			return SECURITY_EAP;
		// With no key management matched, a first WEP key marks WEP; without one the network
		// counts as open.
		return config.wepKeys[0] != null ? SECURITY_WEP : SECURITY_NONE;
	}
}
