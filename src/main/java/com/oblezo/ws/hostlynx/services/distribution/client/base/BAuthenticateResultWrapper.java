package com.oblezo.ws.hostlynx.services.distribution.client.base;

import org.json.JSONObject;

/**
 * Reply of the distribution service's secondAuthenticate call.
 */
public class BAuthenticateResultWrapper extends BResultWrapper {

    /**
     * Adds no fields of its own. Everything comes from the BResultWrapper constructor.
     */
    public BAuthenticateResultWrapper(JSONObject json) {
        super(json);
    }
}
