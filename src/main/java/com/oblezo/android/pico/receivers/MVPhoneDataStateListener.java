/*
 * Keeps one shared listener that stores the last network type the telephony data callback reports,
 * so callers can ask whether the data link is a 2G-class one.
 */
package com.oblezo.android.pico.receivers;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Follows the mobile data connection: a 2G-class network is low quality for calls.
 */
public class MVPhoneDataStateListener extends PhoneStateListener {

	private static MVPhoneDataStateListener instance;
	/**
	 * Volatile so a read on any thread sees the type the last callback wrote; it stays UNKNOWN,
	 * and is3gLowQuality returns false, until the first callback arrives.
	 */
	private volatile int networkType = TelephonyManager.NETWORK_TYPE_UNKNOWN;

	public static synchronized MVPhoneDataStateListener getInstance() {
		if (instance == null)
			instance = new MVPhoneDataStateListener();
		return instance;
	}

	@Override
	public void onDataConnectionStateChanged(int state, int networkType) {
		this.networkType = networkType;
	}

	public boolean is3gLowQuality() {
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return true;
		default:
			return false;
		}
	}
}
