/*
 * Wraps one approval status string into the JSON body each time toJson is called.
 */
package com.ixlator.android.cmmsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The answer to a privacy request: {"approvalStatus"}.
 */
public class PrivacyRequestApproval extends JsonRequest {

	private final String approvalStatus;

	public PrivacyRequestApproval(String approvalStatus) {
		this.approvalStatus = approvalStatus;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		// A null status removes the key, giving an empty object.
		return new JSONObject().put("approvalStatus", approvalStatus);
	}
}
