/*
 * Parses one resource entry and exposes it read-only. resourceType, ip and port are required, and
 * the constructor throws JSONException when any of them is absent or has the wrong type. protocol
 * falls back to an empty string and attributes to an empty map.
 */
package com.ixlator.android.cmmsclient.api;

import java.util.Map;

import com.ixlator.android.cmmsclient.data.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One resource allocated to the user in the login reply:
 * {"resourceType", "ip", "port", "protocol", "attributes": {name: value}}.
 */
public class CmmsApiResourceAllocation {

	private final String resourceType;
	private final String ip;
	private final int port;
	private final String protocol;
	private final Map<String, String> attributes;

	public CmmsApiResourceAllocation(JSONObject json) throws JSONException {
		resourceType = json.getString("resourceType");
		ip = json.getString("ip");
		port = json.getInt("port");
		protocol = json.optString("protocol", "");
		attributes = JsonUtils.toStringMap(json.optJSONObject("attributes"));
	}

	public String getResourceType() {
		return resourceType;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getProtocol() {
		return protocol;
	}

	/**
	 * Null for a name that is not in the reply and for one whose value was JSON null.
	 */
	public String getAttribute(String name) {
		return attributes.get(name);
	}
}
