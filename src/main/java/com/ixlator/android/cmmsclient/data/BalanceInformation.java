package com.ixlator.android.cmmsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A CMMS reply that no part of the program reads beyond receiving it; it must be a JSON object.
 */
public class BalanceInformation {

	public BalanceInformation(JSONObject json) throws JSONException {
		// Only a null reply is refused; nothing in the object is read.
		if (json == null) {
			throw new JSONException("no reply");
		}
	}
}
