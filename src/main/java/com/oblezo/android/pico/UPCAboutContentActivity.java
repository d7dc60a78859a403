package com.oblezo.android.pico;

import android.os.Bundle;

/**
 * The UPC brands' about screen: the name and version, and where the terms are.
 */
public class UPCAboutContentActivity extends BasePicoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The terms link follows the about text after a blank line.
		InfoActivity.showText(this, getString(R.string.settings_about),
				PicoUtils.replaceKeyPhrasesWithAppInfo(getString(R.string.about_text)) + "\n\n" + getString(R.string.url_full_tc));
	}
}
