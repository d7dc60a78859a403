package com.oblezo.ws.hostlynx.services.integration.client.v2;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * Reply of a call-info request: the JSON object the server answered, kept as its text.
 */
public class CallInfoResultWrapper implements Serializable {

    private final String json;

    /**
     * Rejects null, so every instance holds text; it is kept as a String, which serializes with
     * the wrapper where a JSONObject would not.
     */
    public CallInfoResultWrapper(JSONObject json) throws JSONException {
        if (json == null) {
            throw new JSONException("no call info in the reply");
        }
        this.json = json.toString();
    }
}
