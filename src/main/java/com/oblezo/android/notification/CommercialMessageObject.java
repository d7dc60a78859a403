package com.oblezo.android.notification;

/**
 * A message from the operator shown as a notification and, when tapped, as a popup.
 */
public class CommercialMessageObject {

	public enum CommercialMessageType {
		BEZEQ, OTHER
	}

	private final CommercialMessageType type;
	private final String id;
	private final String action;
	private final String msg;
	private final String title;
	private final String url;

	public CommercialMessageObject(CommercialMessageType type, String id, String action, String msg, String title,
			String url) {
		this.type = type;
		this.id = id;
		this.action = action;
		this.msg = msg;
		this.title = title;
		this.url = url;
	}

	public CommercialMessageType getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public String getAction() {
		return action;
	}

	public String getMsg() {
		return msg;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
