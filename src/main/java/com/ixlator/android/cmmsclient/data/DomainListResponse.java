/*
 * Parses the getDomains reply into DomainListObject entries in reply order. The "domains" array is
 * required, so its absence, or any malformed entry, throws JSONException from the constructor.
 */
package com.ixlator.android.cmmsclient.data;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of getDomains: {"domains": [DomainListObject...]}.
 */
public class DomainListResponse {

	private final List<DomainListObject> domains = new ArrayList<DomainListObject>();

	public DomainListResponse(JSONObject json) throws JSONException {
		JSONArray array = json.getJSONArray("domains");
		for (int i = 0; i < array.length(); i++) {
			domains.add(new DomainListObject(array.getJSONObject(i)));
		}
	}

	/**
	 * CmmsApi.getDomains hands this same list, not a copy, to its callers.
	 */
	public List<DomainListObject> getDomains() {
		return domains;
	}
}
