/*
 * Carries the three post fields given to the constructor and writes them into one JSON object each
 * time toJson runs.
 */
package com.ixlator.android.cmmsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A status post on a social network: {"body", "target", "targetSocialId"}.
 */
public class SocialStatusUpdateRequest extends JsonRequest {

	private final String body;
	private final String target;
	private final String targetSocialId;

	public SocialStatusUpdateRequest(String body, String target, String targetSocialId) {
		this.body = body;
		this.target = target;
		this.targetSocialId = targetSocialId;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		// Any null argument drops its key, since JSONObject.put with null removes the mapping.
		return new JSONObject().put("body", body).put("target", target).put("targetSocialId", targetSocialId);
	}
}
