/*
 * Holds the reply of the updateUserData call; the constructor hands the JSON straight to
 * BResultWrapper and adds no fields.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.v8;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BResultWrapper;

import org.json.JSONObject;

/**
 * Reply of the distribution service's updateUserData call.
 */
public class UpdateUserResultWrapper extends BResultWrapper {

    public UpdateUserResultWrapper(JSONObject json) {
        super(json);
    }
}
