package com.ixlator.android.cmmsclient.api;

import org.json.JSONObject;

/**
 * Reply of getPopup: {"text", "signed"}. The program passes it on without reading it.
 */
public class CmmsApiGetPopupResponse {

	/**
	 * The reply is never read, so any object, even null, is accepted.
	 */
	public CmmsApiGetPopupResponse(JSONObject json) {
	}
}
