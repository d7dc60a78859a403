package com.ixlator.android.cmmsclient.data;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of getDomainLanguages: {"languages": ["en", ...]}, the language codes of the domain.
 */
public class DomainLanguagesResponse {

	private final List<String> languages;

	public DomainLanguagesResponse(JSONObject json) throws JSONException {
		// Required; a reply without "languages" throws rather than reading as empty.
		languages = JsonUtils.toStringList(json.getJSONArray("languages"));
	}

	public List<String> getLanguages() {
		return languages;
	}
}
