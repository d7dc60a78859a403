package com.oblezo.android.pico.social;

import com.oblezo.android.pico.preferences.Prefs2;

/**
 * The social network the user connected (Facebook is the one the settings offer).
 */
public class SocialManager {

	public static final String FACEBOOK = "facebook";

	private static SocialManager instance;

	public static synchronized SocialManager getInstance() {
		if (instance == null)
			instance = new SocialManager();
		return instance;
	}

	/** The connected network's type, null when none is connected. */
	public String getSocialType() {
		// Any stored Facebook token counts as connected, even an empty one.
		return Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN) != null ? FACEBOOK : null;
	}
}
