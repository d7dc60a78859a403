/*
 * Parses one service entry. serviceType is required, and its absence throws JSONException.
 * attributes falls back to an empty map when the reply has none.
 */
package com.ixlator.android.cmmsclient.api;

import java.util.Map;

import com.ixlator.android.cmmsclient.data.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One service of the login reply: {"serviceType", "attributes": {name: value}}.
 */
public class CmmsApiServiceDefinition {

	private final String serviceType;
	/**
	 * Readable directly as well as through getAttribute; it holds the map that
	 * JsonUtils.toStringMap built.
	 */
	public final Map<String, String> attributes;

	public CmmsApiServiceDefinition(JSONObject json) throws JSONException {
		serviceType = json.getString("serviceType");
		attributes = JsonUtils.toStringMap(json.optJSONObject("attributes"));
	}

	public String getServiceType() {
		return serviceType;
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}
}
