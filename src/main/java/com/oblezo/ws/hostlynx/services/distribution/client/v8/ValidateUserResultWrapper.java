package com.oblezo.ws.hostlynx.services.distribution.client.v8;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BResultWrapper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the distribution service's validateUser call: the user's mobile numbers ("mn") and, on
 * failure, the reason and a gateway error code ("gec", -1 when there is none).
 */
public class ValidateUserResultWrapper extends BResultWrapper {

    private final List<String> mn = new ArrayList<String>();
    private final int gec;

    public ValidateUserResultWrapper(JSONObject json) {
        super(json);
        JSONArray numbers = json.optJSONArray("mn");
        // A missing "mn" leaves the list empty, never null; entries keep the reply's order and
        // non-string entries are kept as their text.
        for (int i = 0; numbers != null && i < numbers.length(); i++) {
            mn.add(numbers.optString(i));
        }
        // Also -1 when "gec" is present but not a number.
        gec = json.optInt("gec", -1);
    }

    public List<String> getMobileNumbers() {
        return mn;
    }

    public int getGec() {
        return gec;
    }
}
