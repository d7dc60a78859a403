package com.oblezo.android.pico.login;

import com.oblezo.android.notification.NotificationUtils;

/**
 * A newer version of the application offered by the server: its download link and the
 * notification that offers it.
 */
public class UpdateManager {

	private static UpdateManager instance;
	private String updateVersionLink;

	/**
	 * Created on first use, and synchronized so all threads share one instance.
	 */
	public static synchronized UpdateManager getInstance() {
		if (instance == null)
			instance = new UpdateManager();
		return instance;
	}

	public synchronized void setUpdateVersionLink(String link) {
		updateVersionLink = link;
	}

	public synchronized String getUpdateVersionLink() {
		return updateVersionLink;
	}

	/**
	 * Offers the update (its notification opens the download link).
	 *
	 * @param version the new version's name
	 * @param critical the version in use may no longer be used
	 */
	public void newUpdateAvailable(String version, boolean critical) {
		String link = getUpdateVersionLink();
		// With no link, or an empty one, nothing is offered.
		if (link != null && link.length() > 0)
			NotificationUtils.getInstance().addNotificationUpdate(version, link);
	}
}
