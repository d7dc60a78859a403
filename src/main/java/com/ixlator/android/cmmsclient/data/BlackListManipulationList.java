/*
 * Carries the black list in both directions. One constructor wraps numbers to send; the other
 * reads a reply whose "numbers" array is required. toJson writes the same shape back out.
 */
package com.ixlator.android.cmmsclient.data;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's black list, sent and read as {"numbers": [...]}.
 */
public class BlackListManipulationList extends JsonRequest {

	private final List<String> numbers;

	public BlackListManipulationList(List<String> numbers) {
		this.numbers = numbers;
	}

	public BlackListManipulationList(JSONObject json) throws JSONException {
		// getJSONArray throws JSONException when "numbers" is absent, unlike the optional lists of
		// the other replies.
		numbers = JsonUtils.toStringList(json.getJSONArray("numbers"));
	}

	@Override
	public JSONObject toJson() throws JSONException {
		return new JSONObject().put("numbers", new JSONArray(numbers));
	}
}
