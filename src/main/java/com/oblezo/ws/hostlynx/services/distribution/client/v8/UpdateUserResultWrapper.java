package com.oblezo.ws.hostlynx.services.distribution.client.v8;

import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Reply of the distribution service's updateUserData call.
 */
public class UpdateUserResultWrapper implements Serializable {

    private final boolean or;
    private final OperationFailureReasons fr;

    public UpdateUserResultWrapper(JSONObject json) {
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
