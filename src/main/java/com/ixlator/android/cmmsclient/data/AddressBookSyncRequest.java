/*
 * Wraps the numbers to check as a JsonRequest. toJson builds {"numbers": [...]} from the list each
 * time it is called, so what gets sent is the list as it stands at send time.
 */
package com.ixlator.android.cmmsclient.data;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The address-book numbers sent for checking: {"numbers": [...]}.
 */
public class AddressBookSyncRequest extends JsonRequest {

	private final List<String> numbers;

	public AddressBookSyncRequest(List<String> numbers) {
		this.numbers = numbers;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		return new JSONObject().put("numbers", new JSONArray(numbers));
	}
}
