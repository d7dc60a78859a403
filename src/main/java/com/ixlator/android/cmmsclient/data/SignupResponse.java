package com.ixlator.android.cmmsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of signup: {"userName", "phoneNumber"}, the CMMS user the device is now signed up for.
 */
public class SignupResponse {

	private final String userName;
	private final String phoneNumber;

	public SignupResponse(JSONObject json) throws JSONException {
		userName = json.getString("userName");
		// userName is required; phoneNumber may be absent and is then null, not an empty string.
		phoneNumber = json.optString("phoneNumber", null);
	}

	public String getUserName() {
		return userName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}
