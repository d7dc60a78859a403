package com.oblezo.android.pico.login;

import android.os.Bundle;

import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.InfoActivity;
import com.oblezo.android.pico.R;

/**
 * Shows the help text of the "Embedded-Type" extra as a text screen (the help without a browser).
 */
public class UPCDialogActivity extends BasePicoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int text;
		// No extra gives FULLTC, which falls to the full terms text. An unknown type name throws
		// from valueOf.
		switch (UPCEmbeddedBrowserActivity.getEmbeddedType(getIntent())) {
		case HELP_SETTINGS:
			text = R.string.help_settings_text;
			break;
		case HELP_RESET_ERROR:
			text = R.string.help_reset_error_text;
			break;
		default:
			text = R.string.full_tc_text;
			break;
		}
		InfoActivity.showText(this, getString(R.string.help_title), getString(text));
	}
}
