package com.oblezo.ws.hostlynx.services.distribution.client.base;

import org.json.JSONObject;

/**
 * Reply of the distribution service's sendSms call.
 */
public class BSmsResultWrapper extends BResultWrapper {

    /**
     * Adds no field: only "or" and "fr" are read from the sendSms reply.
     */
    public BSmsResultWrapper(JSONObject json) {
        super(json);
    }
}
