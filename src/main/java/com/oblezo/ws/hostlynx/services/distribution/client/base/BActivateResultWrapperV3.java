package com.oblezo.ws.hostlynx.services.distribution.client.base;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Reply of the distribution service's activate call: the user's unique identifier ("uui").
 */
public class BActivateResultWrapperV3 implements Serializable {

    private final boolean or;
    private final OperationFailureReasons fr;
    private final String uui;

    public BActivateResultWrapperV3(JSONObject json) {
        or = json.optBoolean("or");
        fr = OperationFailureReasons.findValue(json.optString("fr", null));
        uui = json.optString("uui", null);
    }

    public boolean isOperationResult() {
        return or;
    }

    public OperationFailureReasons getFailureReason() {
        return fr;
    }

    public String getUniqueUserIdentifier() {
        return uui;
    }
}
