package com.oblezo.ws.hostlynx.services.distribution.client.base;

import org.json.JSONObject;

/**
 * Reply of the distribution service's activate call: the user's unique identifier ("uui").
 */
public class BActivateResultWrapperV3 extends BResultWrapper {

    private final String uui;

    public BActivateResultWrapperV3(JSONObject json) {
        super(json);
        // Null, not empty, when the reply has no "uui" field.
        uui = json.optString("uui", null);
    }

    public String getUniqueUserIdentifier() {
        return uui;
    }
}
