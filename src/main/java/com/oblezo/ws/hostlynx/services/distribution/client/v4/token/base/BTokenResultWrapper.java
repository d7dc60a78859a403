package com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Reply of the token service: the token ("tok") that later calls carry.
 */
public class BTokenResultWrapper implements Serializable {

    private final boolean or;
    private final OperationFailureReasons fr;
    private final String tok;

    public BTokenResultWrapper(JSONObject json) {
        or = json.optBoolean("or");
        fr = OperationFailureReasons.findValue(json.optString("fr", null));
        tok = json.optString("tok", null);
    }

    public boolean isOperationResult() {
        return or;
    }

    public OperationFailureReasons getFailureReason() {
        return fr;
    }

    public String getToken() {
        return tok;
    }
}
