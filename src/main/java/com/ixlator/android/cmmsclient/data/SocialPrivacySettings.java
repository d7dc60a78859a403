package com.ixlator.android.cmmsclient.data;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Privacy settings for a social network, sent as one JSON object of name/value pairs.
 */
public class SocialPrivacySettings extends JsonRequest {

	private final Map<String, String> settings;

	public SocialPrivacySettings(Map<String, String> settings) {
		this.settings = settings;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		// The map is read at each toJson call; each entry becomes one top-level name/value pair.
		return new JSONObject(settings);
	}
}
