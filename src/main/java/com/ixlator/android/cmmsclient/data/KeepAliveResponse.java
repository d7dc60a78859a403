/*
 * Parses the keep-alive reply into final fields. The client message stays a raw string, and
 * ClientMessageType.findValue maps it to a type, falling back to NONE.
 */
package com.ixlator.android.cmmsclient.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of the keep-alive call: {"clientMessage", "criticalUpdate", "versionUpdateAvailable",
 * "downloadLink"}.
 */
public class KeepAliveResponse {

	public enum ClientMessageType {
		NONE, RELOAD_CONFIGURATION, SIGN_OFF;

		/** The type named by the server's message; NONE for a missing or unknown one. */
		public static ClientMessageType findValue(String value) {
			for (ClientMessageType type : values()) {
				// equalsIgnoreCase is false for null, so a null message falls through to NONE, and
				// so does any text that matches no constant.
				if (type.name().equalsIgnoreCase(value)) {
					return type;
				}
			}
			return NONE;
		}
	}

	private final String clientMessage;
	private final boolean criticalUpdate;
	private final boolean versionUpdateAvailable;
	private final String downloadLink;

	public KeepAliveResponse(JSONObject json) throws JSONException {
		// A missing key stores "NONE", which findValue maps back to NONE.
		clientMessage = json.optString("clientMessage", ClientMessageType.NONE.name());
		// Both update flags are required: getBoolean throws JSONException if either key is absent.
		criticalUpdate = json.getBoolean("criticalUpdate");
		versionUpdateAvailable = json.getBoolean("versionUpdateAvailable");
		downloadLink = json.optString("downloadLink", null);
	}

	public String getClientMessage() {
		return clientMessage;
	}

	public boolean isCriticalUpdate() {
		return criticalUpdate;
	}

	public boolean isVersionUpdateAvailable() {
		return versionUpdateAvailable;
	}

	public String getDownloadLink() {
		return downloadLink;
	}
}
