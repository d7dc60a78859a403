package com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BResultWrapper;

import org.json.JSONObject;

/**
 * Reply of the token service: the token ("tok") that later calls carry.
 */
public class BTokenResultWrapper extends BResultWrapper {

    private final String tok;

    public BTokenResultWrapper(JSONObject json) {
        super(json);
        // Null when the reply has no "tok"; CmsWrapper.getToken keeps it only when the operation
        // succeeded.
        tok = json.optString("tok", null);
    }

    public String getToken() {
        return tok;
    }
}
