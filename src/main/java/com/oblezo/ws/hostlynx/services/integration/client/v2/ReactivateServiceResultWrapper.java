package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Reply of the integration service's resetService call.
 */
public class ReactivateServiceResultWrapper implements Serializable {

    private final boolean or;
    private final OperationFailureReasons fr;

    public ReactivateServiceResultWrapper(JSONObject json) {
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
