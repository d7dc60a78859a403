package com.ixlator.android.cmmsclient.data;

import org.json.JSONObject;

/**
 * A VoIP policy rule of the login reply: {"mcc", "mnc", "wifi", "mobileData"}; a missing field is
 * null.
 */
public class ClientVoipPolicyRule {

	private final String mcc;
	private final String mnc;
	private final Boolean wifi;
	private final Boolean mobileData;

	public ClientVoipPolicyRule(JSONObject json) {
		mcc = json.isNull("mcc") ? null : json.optString("mcc");
		mnc = json.isNull("mnc") ? null : json.optString("mnc");
		wifi = json.isNull("wifi") ? null : json.optBoolean("wifi");
		mobileData = json.isNull("mobileData") ? null : json.optBoolean("mobileData");
	}

	public String getMcc() {
		return mcc;
	}

	public String getMnc() {
		return mnc;
	}

	public Boolean getWifi() {
		return wifi;
	}

	public Boolean getMobileData() {
		return mobileData;
	}
}
