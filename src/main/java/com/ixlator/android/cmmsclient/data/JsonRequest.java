package com.ixlator.android.cmmsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request body that BaseJsonManager sends as JSON.
 */
public abstract class JsonRequest {

	public abstract JSONObject toJson() throws JSONException;

	public String toJsonString() {
		try {
			return toJson().toString();
		} catch (JSONException e) {
			// Becomes unchecked, so callers that send requests need not handle JSONException.
			throw new IllegalStateException(e);
		}
	}
}
