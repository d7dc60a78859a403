package com.ixlator.android.cmmsclient.data;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's preferences to save, sent as one JSON object of name/value pairs.
 */
public class SavePreferencesRequest extends JsonRequest {

	private final Map<String, String> preferences;

	public SavePreferencesRequest(Map<String, String> preferences) {
		this.preferences = preferences;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		// The map is read when toJson runs, so changes after construction are sent; each entry is
		// one pair.
		return new JSONObject(preferences);
	}
}
