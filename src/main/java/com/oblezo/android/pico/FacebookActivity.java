package com.oblezo.android.pico;

import android.os.Bundle;

import com.oblezo.android.pico.preferences.Prefs2;

/**
 * Logs out of Facebook when logged in (the stored access token is dropped). Logging in needs the
 * Facebook sign-in service, which cannot be had here: this plain stand-in for it answers "not
 * signed in", so no token is stored. The settings screen learns the change through callback.
 */
public class FacebookActivity extends BasePicoActivity {

	public interface FacebookCallback {
		void onChange(boolean isLoggedIn);
	}

	/**
	 * The settings screen sets this. When it is null the token is still dropped and nobody is
	 * told.
	 */
	public static FacebookCallback callback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Prefs2.setString(Prefs2.PF.FACEBOOK_TOKEN, null);
		if (callback != null)
			callback.onChange(false);
		// This screen sets no view and closes at once.
		finish();
	}
}
