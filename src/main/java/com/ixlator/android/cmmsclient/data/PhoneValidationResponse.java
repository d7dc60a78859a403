package com.ixlator.android.cmmsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of validateMobileNumber(Sbb): {"validationRequestId", "alreadyInstalled"}. The id and the
 * code the user receives are sent back by signup.
 */
public class PhoneValidationResponse {

	private final String validationRequestId;
	private final boolean alreadyInstalled;

	public PhoneValidationResponse(JSONObject json) throws JSONException {
		// The id is required, since signup sends it back; alreadyInstalled reads as false when
		// absent.
		validationRequestId = json.getString("validationRequestId");
		alreadyInstalled = json.optBoolean("alreadyInstalled", false);
	}

	public String getValidationRequestId() {
		return validationRequestId;
	}

	public boolean isAlreadyInstalled() {
		return alreadyInstalled;
	}
}
