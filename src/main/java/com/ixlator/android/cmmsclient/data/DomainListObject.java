/*
 * Parses one domain entry. domainName is required. countryCode defaults to an empty string and
 * visible to true, so an entry without "visible" counts as shown.
 */
package com.ixlator.android.cmmsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One domain of the getDomains reply: {"domainName", "countryCode", "visible"}.
 */
public class DomainListObject {

	private final String domainName;
	private final String countryCode;
	private final boolean visible;

	public DomainListObject(JSONObject json) throws JSONException {
		domainName = json.getString("domainName");
		countryCode = json.optString("countryCode", "");
		visible = json.optBoolean("visible", true);
	}

	public String getDomainName() {
		return domainName;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public boolean isVisible() {
		return visible;
	}
}
