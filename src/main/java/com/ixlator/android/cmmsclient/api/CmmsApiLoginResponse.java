/*
 * Parses the whole login reply once, in the constructor, into final fields; the getters only hand
 * these back. Each object array is turned into its own parsed type element by element, and the
 * string lists and the attributes map are read through JsonUtils. Parsing is all or nothing: a
 * malformed element throws JSONException out of the constructor, and no partial response is
 * produced.
 */
package com.ixlator.android.cmmsclient.api;

import com.ixlator.android.cmmsclient.data.ClientVoipPolicyRule;
import com.ixlator.android.cmmsclient.data.JsonUtils;
import com.ixlator.android.cmmsclient.data.NumberManipulationRules;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The login reply, the user's configuration:
 * {"configurationVersion", "services": [CmmsApiServiceDefinition...],
 * "resources": [CmmsApiResourceAllocation...], "voipPolicyRules": [ClientVoipPolicyRule...],
 * "numberManipulationRules": [NumberManipulationRules...], "overrideVoipList": [...],
 * "overrideMobileList": [...], "overrideSMSList": [...], "attributes": {name: value}}.
 * A missing list is empty.
 */
public class CmmsApiLoginResponse {

	private final String configurationVersion;
	private final List<CmmsApiServiceDefinition> services = new ArrayList<CmmsApiServiceDefinition>();
	private final List<CmmsApiResourceAllocation> resources = new ArrayList<CmmsApiResourceAllocation>();
	private final List<ClientVoipPolicyRule> voipPolicyRules = new ArrayList<ClientVoipPolicyRule>();
	private final List<NumberManipulationRules> nmr = new ArrayList<NumberManipulationRules>();
	private final List<String> overrideVoipList;
	private final List<String> overrideMobileList;
	private final List<String> overrideSMSList;
	private final Map<String, String> attributes;

	public CmmsApiLoginResponse(JSONObject json) throws JSONException {
		// The null fallback keeps a missing version as null rather than an empty string;
		// CmmsApi.login stores this value as the version that checkKeepAlive sends.
		configurationVersion = json.optString("configurationVersion", null);
		JSONArray array = json.optJSONArray("services");
		// The null check in the loop condition turns a missing array into an empty list. If an
		// element of a present array is not an object, getJSONObject throws and the whole parse
		// fails.
		for (int i = 0; array != null && i < array.length(); i++) {
			services.add(new CmmsApiServiceDefinition(array.getJSONObject(i)));
		}
		array = json.optJSONArray("resources");
		for (int i = 0; array != null && i < array.length(); i++) {
			resources.add(new CmmsApiResourceAllocation(array.getJSONObject(i)));
		}
		array = json.optJSONArray("voipPolicyRules");
		for (int i = 0; array != null && i < array.length(); i++) {
			voipPolicyRules.add(new ClientVoipPolicyRule(array.getJSONObject(i)));
		}
		array = json.optJSONArray("numberManipulationRules");
		for (int i = 0; array != null && i < array.length(); i++) {
			nmr.add(new NumberManipulationRules(array.getJSONObject(i)));
		}
		// toStringList returns an empty list for a missing array, so these three lists are never
		// null.
		overrideVoipList = JsonUtils.toStringList(json.optJSONArray("overrideVoipList"));
		overrideMobileList = JsonUtils.toStringList(json.optJSONArray("overrideMobileList"));
		overrideSMSList = JsonUtils.toStringList(json.optJSONArray("overrideSMSList"));
		// A missing attributes object gives an empty map, so getAttribute returns null for every
		// name instead of throwing.
		attributes = JsonUtils.toStringMap(json.optJSONObject("attributes"));
	}

	public String getConfigurationVersion() {
		return configurationVersion;
	}

	/**
	 * Returns the object's own list, not a copy, so any change a caller makes shows in this
	 * response.
	 */
	public List<CmmsApiServiceDefinition> getServices() {
		return services;
	}

	public List<CmmsApiResourceAllocation> getResources() {
		return resources;
	}

	public List<ClientVoipPolicyRule> getVoipPolicyRules() {
		return voipPolicyRules;
	}

	public List<NumberManipulationRules> getNmr() {
		return nmr;
	}

	public List<String> getOverrideVoipList() {
		return overrideVoipList;
	}

	public List<String> getOverrideMobileList() {
		return overrideMobileList;
	}

	public List<String> getOverrideSMSList() {
		return overrideSMSList;
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}
}
