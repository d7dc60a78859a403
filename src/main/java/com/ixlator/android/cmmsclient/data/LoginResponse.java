package com.ixlator.android.cmmsclient.data;

import com.ixlator.android.cmmsclient.api.CmmsApiLoginResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login reply as CmmsManager reads it; CmmsApi hands it on as a CmmsApiLoginResponse.
 */
public class LoginResponse extends CmmsApiLoginResponse {

	/**
	 * All parsing is in CmmsApiLoginResponse; this class adds no fields of its own.
	 */
	public LoginResponse(JSONObject json) throws JSONException {
		super(json);
	}
}
