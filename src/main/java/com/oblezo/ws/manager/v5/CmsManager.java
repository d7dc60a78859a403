package com.oblezo.ws.manager.v5;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.manager.CmsWrapper;

import org.json.JSONObject;

/**
 * Calls of the version 5 distribution service that CmsWrapper does not offer; they use its
 * connection settings, token and user.
 */
public class CmsManager {

    /**
     * Created eagerly when the class loads; the class has no other fields, so this one shared
     * instance serves every caller.
     */
    private static final CmsManager instance = new CmsManager();

    public static CmsManager getInstance() {
        return instance;
    }

    /**
     * Sends the SMS through the CMS; null when the call failed (CmsWrapper.getLastErrorFromCMS
     * tells why).
     */
    public BSmsResultWrapper sendSms(String message, String phoneNumber) {
        JSONObject json = CmsWrapper.callDistribution("sendSms", "to", phoneNumber, "message", message);
        return json == null ? null : new BSmsResultWrapper(json);
    }
}
