package com.oblezo.ws.hostlynx.services.distribution.client.base;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * What every web-service reply carries: the operation's result ("or") and, when it failed, the
 * reason ("fr").
 */
public class BResultWrapper implements Serializable {

    private final boolean or;
    private final OperationFailureReasons fr;

    /**
     * A missing "or" reads as false and a missing "fr" as NONE, so a failed reply that gives no
     * reason reports NONE.
     */
    public BResultWrapper(JSONObject json) {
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
