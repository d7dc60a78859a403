package com.oblezo.android.pico;

import android.content.Intent;
import android.os.Bundle;

/**
 * Tells a friend about the application: shares the invite text through an app the user picks.
 */
public class ViralDistributionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain");
		share.putExtra(Intent.EXTRA_TEXT, PicoUtils.replaceKeyPhrasesWithAppInfo(getString(R.string.invite_text)));
		// Always asks which app to use. This activity closes at once, leaving the chooser on top.
		startActivity(Intent.createChooser(share, getString(R.string.settings_viral)));
		finish();
	}
}
