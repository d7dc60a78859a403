package com.oblezo.android.pico.gcm.json;

import android.os.Bundle;

/**
 * A push in the BEZEQ commercial format: messageId, action, text, title, url. Valid when it has a
 * text.
 */
public class BezeqMessage {

	public final String messageId;
	public final String action;
	public final String text;
	public final String title;
	public final String url;

	public BezeqMessage(Bundle bundle) {
		// A null bundle gives a message with every field null, which isValid rejects.
		messageId = bundle == null ? null : bundle.getString("messageId");
		action = bundle == null ? null : bundle.getString("action");
		text = bundle == null ? null : bundle.getString("text");
		title = bundle == null ? null : bundle.getString("title");
		url = bundle == null ? null : bundle.getString("url");
	}

	public boolean isValid() {
		// Only the text is required. The other fields may be null.
		return text != null && text.length() > 0;
	}
}
