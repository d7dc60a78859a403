package com.ixlator.android.cmmsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of getUserByImei: {"userName", "password"}, the user the device's IMEI belongs to.
 */
public class UserCredentialsResponse {

	private final String userName;
	private final String password;

	public UserCredentialsResponse(JSONObject json) throws JSONException {
		userName = json.getString("userName");
		// password may be absent and is then null; a missing userName throws JSONException
		// instead.
		password = json.optString("password", null);
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}
}
