package com.ixlator.android.cmmsclient.data;

import org.json.JSONObject;

/**
 * A VoIP policy rule of the login reply: {"mcc", "mnc", "wifi", "mobileData"}: on that network,
 * whether calls may go over Wi-Fi and over mobile data.
 */
public class ClientVoipPolicyRule {

	private final String mcc;
	private final String mnc;
	private final boolean wifi;
	private final boolean mobileData;

	public ClientVoipPolicyRule(JSONObject json) {
		// mcc and mnc are null when absent.
		mcc = json.optString("mcc", null);
		mnc = json.optString("mnc", null);
		// Both flags read as false when absent, so a rule without them allows neither Wi-Fi nor
		// mobile data.
		wifi = json.optBoolean("wifi");
		mobileData = json.optBoolean("mobileData");
	}

	public String getMcc() {
		return mcc;
	}

	public String getMnc() {
		return mnc;
	}

	public boolean getWifi() {
		return wifi;
	}

	public boolean getMobileData() {
		return mobileData;
	}
}
