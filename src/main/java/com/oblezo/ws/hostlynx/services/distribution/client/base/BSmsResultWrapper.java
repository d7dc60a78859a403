package com.oblezo.ws.hostlynx.services.distribution.client.base;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Reply of the distribution service's sendSms call.
 */
public class BSmsResultWrapper implements Serializable {

    private final boolean or;
    private final OperationFailureReasons fr;

    public BSmsResultWrapper(JSONObject json) {
        or = json.optBoolean("or");
        fr = OperationFailureReasons.findValue(json.optString("fr", null));
    }

    public boolean isOperationResult() {
        return or;
    }

    public OperationFailureReasons getFailureReason() {
        return fr;
    }
}
