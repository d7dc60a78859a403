/*
 * Holds an id, a type, a display type and name/value attributes, and writes them as one JSON
 * object. The attributes go into an array of name/value objects. The message owns its attribute
 * list, and setAttribute replaces the list's contents with the given entries.
 */
package com.oblezo.android.pico.gcm.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.ixlator.android.cmpnsclient.data.Attribute;

/**
 * A push message written in the push client's JSON form (read back by
 * cmpnsclient.service.CmpnsMessage): {"id","type","displayType","attributes":[{"name","value"}]}.
 */
public class CmpnsMessage {

	private final String id;
	private final String type;
	private final String displayType;
	private final List<Attribute> attributes = new ArrayList<Attribute>();

	public CmpnsMessage(String id, String type, String displayType) {
		this.id = id;
		this.type = type;
		this.displayType = displayType;
	}

	public void setAttribute(List<Attribute> attributes) {
		// Clearing first makes this a replacement, not an append. Later changes to the caller's
		// list do not reach this message.
		this.attributes.clear();
		this.attributes.addAll(attributes);
	}

	/**
	 * Returns the value of the first attribute with this name, or null when there is none. A match
	 * whose value is null also gives null.
	 */
	public String getAttribute(String name) {
		for (Attribute attribute : attributes) {
			if (attribute.getName().equals(name))
				return attribute.getValue();
		}
		return null;
	}

	public String toJsonString() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("type", type);
		json.put("displayType", displayType);
		JSONArray array = new JSONArray();
		for (Attribute attribute : attributes) {
			JSONObject a = new JSONObject();
			a.put("name", attribute.getName());
			// A null value is written as JSON null, because org.json's put with a plain null
			// removes the key, and the attribute would lose its value field.
			a.put("value", attribute.getValue() == null ? JSONObject.NULL : attribute.getValue());
			array.put(a);
		}
		json.put("attributes", array);
		return json.toString();
	}

	@Override
	public String toString() {
		return "CmpnsMessage " + id + " " + type + " " + attributes;
	}
}
