/*
 * Holds the reply of the integration service's resetService call; the JSON goes straight to
 * BResultWrapper and no fields are added.
 */
package com.oblezo.ws.hostlynx.services.integration.client.v2;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BResultWrapper;

import org.json.JSONObject;

/**
 * Reply of the integration service's resetService call.
 */
public class ReactivateServiceResultWrapper extends BResultWrapper {

    public ReactivateServiceResultWrapper(JSONObject json) {
        super(json);
    }
}
