package com.oblezo.android.engine.xmpp;

import com.oblezo.android.pico.contentsharing.ContentType;

/**
 * Stand-in for the XMPP client's content-sharing message (outside code, not available here): the
 * details a chat message carries about shared content on the content-sharing server.
 */
public class ContentSharingMessage {

	public static class ContentSharingMessageDetails {
		public long recordId;
		private String contentId;
		private String accessToken;
		private String description;

		public String getContentId() {
			return contentId;
		}

		public void setContentId(String contentId) {
			this.contentId = contentId;
		}

		public String getAccessToken() {
			return accessToken;
		}

		public void setAccessToken(String accessToken) {
			this.accessToken = accessToken;
		}

		public void setDescription(ContentType type) {
			description = type == null ? null : type.name();
		}

		/** A content type name, or "latitude@longitude" for a location. */
		public void setDescription(String description) {
			this.description = description;
		}

		public ContentType getDescription() {
			if (description == null) {
				return null;
			}
			for (ContentType type : ContentType.values()) {
				if (type.name().equals(description)) {
					return type;
				}
			}
			for (ContentType type : ContentType.values()) {
				if (type.getCSType().equals(description)) {
					return type;
				}
			}
			return description.contains("@") ? ContentType.LOCATION : null;
		}

		public double[] getLocation() {
			String[] parts = description.split("@");
			return new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) };
		}
	}
}
