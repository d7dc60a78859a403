package com.oblezo.ws.hostlynx.services.distribution.client.base;

import org.json.JSONObject;

/**
 * Reply of the distribution service's updatePushToken call.
 */
public class BUpdatePushTokenResultWrapper extends BResultWrapper {

    /**
     * Adds no field: only "or" and "fr" are read from the updatePushToken reply.
     */
    public BUpdatePushTokenResultWrapper(JSONObject json) {
        super(json);
    }
}
