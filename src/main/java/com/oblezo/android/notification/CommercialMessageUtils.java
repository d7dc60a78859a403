package com.oblezo.android.notification;

/**
 * Keeps the latest commercial message and posts its notification.
 */
public class CommercialMessageUtils {

	private static CommercialMessageObject lastMessage;

	public static void createCommercialMessage(CommercialMessageObject.CommercialMessageType type, String id,
			String action, String text, String title, String url) {
		CommercialMessageObject message = new CommercialMessageObject(type, id, action, text, title, url);
		// Stored before the notification is posted so a tap can take it; a later message
		// overwrites one not yet taken.
		synchronized (CommercialMessageUtils.class) {
			lastMessage = message;
		}
		NotificationUtils.getInstance().addNotificationCommercialPopup(message);
	}

	/** The message of the notification, once: null when it was already shown. */
	public static synchronized CommercialMessageObject takeCommercialMessage() {
		CommercialMessageObject message = lastMessage;
		lastMessage = null;
		return message;
	}
}
