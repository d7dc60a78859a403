package com.ixlator.android.cmmsclient.data;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of the address-book check: {"registeredNumbers": [...]}, the sent numbers that belong to
 * users of the service.
 */
public class AddressBookSyncResponse {

	private final List<String> registeredNumbers;

	public AddressBookSyncResponse(JSONObject json) throws JSONException {
		// An absent key gives an empty list, never null.
		registeredNumbers = JsonUtils.toStringList(json.optJSONArray("registeredNumbers"));
	}

	public List<String> getRegisteredNumbers() {
		return registeredNumbers;
	}
}
