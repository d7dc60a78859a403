/*
 * Holds one number manipulation rule parsed from the login reply. Only the regular expression is
 * required.
 */
package com.ixlator.android.cmmsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A number manipulation rule of the login reply:
 * {"regularExpression", "charactersToRemove", "prefixToAdd"}.
 */
public class NumberManipulationRules {

	private final String regularExpression;
	private final int charactersToRemove;
	private final String prefixToAdd;

	public NumberManipulationRules(JSONObject json) throws JSONException {
		regularExpression = json.getString("regularExpression");
		// A missing count defaults to 0 and a missing prefix to "", so a rule given only a pattern
		// reads as removing zero characters and adding an empty prefix.
		charactersToRemove = json.optInt("charactersToRemove", 0);
		prefixToAdd = json.optString("prefixToAdd", "");
	}

	public String getRegularExpression() {
		return regularExpression;
	}

	public int getCharactersToRemove() {
		return charactersToRemove;
	}

	public String getPrefixToAdd() {
		return prefixToAdd;
	}
}
