/*
 * Shows the about text in the shared info screen after passing it through
 * PicoUtils.replaceKeyPhrasesWithAppInfo.
 */
package com.oblezo.android.pico;

import android.os.Bundle;

/**
 * Shows the application's name and version.
 */
public class AboutContentActivity extends BasePicoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InfoActivity.showText(this, getString(R.string.settings_about),
				PicoUtils.replaceKeyPhrasesWithAppInfo(getString(R.string.about_text)));
	}
}
