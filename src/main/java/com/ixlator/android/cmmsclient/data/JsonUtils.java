package com.ixlator.android.cmmsclient.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reading the lists and maps of the CMMS replies.
 */
public class JsonUtils {

	public static List<String> toStringList(JSONArray array) throws JSONException {
		List<String> list = new ArrayList<String>();
		// A null array gives an empty list, never null.
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}

	/** The string values of an object; a JSON null stays null. */
	public static Map<String, String> toStringMap(JSONObject object) throws JSONException {
		// A HashMap, so the order of the keys is lost.
		Map<String, String> map = new HashMap<String, String>();
		if (object != null) {
			for (Iterator<String> keys = object.keys(); keys.hasNext();) {
				String key = keys.next();
				// isNull is checked first, so a JSON null is stored as Java null. A lookup then
				// cannot tell it apart from a missing key.
				map.put(key, object.isNull(key) ? null : object.getString(key));
			}
		}
		return map;
	}
}
