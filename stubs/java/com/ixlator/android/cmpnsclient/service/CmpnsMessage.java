/*
 * Parses a JSON message into id, type, display type and attributes by name; missing fields read as
 * null and a repeated name keeps its last value.
 */
package com.ixlator.android.cmpnsclient.service;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the CMPNS push client's received message (com.ixlator.android.cmpnsclient.service.CmpnsMessage):
 * reads the JSON {"id","type","displayType","attributes":[{"name","value"}]} that the app's
 * gcm.json.CmpnsMessage writes.
 */
public class CmpnsMessage {

	private final String id;
	private final String type;
	private final String displayType;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();

	public CmpnsMessage(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		id = object.optString("id", null);
		type = object.optString("type", null);
		displayType = object.optString("displayType", null);
		JSONArray array = object.optJSONArray("attributes");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject attribute = array.getJSONObject(i);
			attributes.put(attribute.getString("name"),
					attribute.isNull("value") ? null : attribute.getString("value"));
		}
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	public String getDisplayType() {
		return displayType;
	}

	@Override
	public String toString() {
		return "CmpnsMessage id=" + id + " type=" + type + " attributes=" + attributes;
	}
}
