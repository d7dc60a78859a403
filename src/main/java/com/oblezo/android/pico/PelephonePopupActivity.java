package com.oblezo.android.pico;

import android.os.Bundle;

/**
 * Tells the user, once IN is turned on, how calls now reach them.
 */
public class PelephonePopupActivity extends BasePicoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the shared text screen, whose OK button closes this activity.
		InfoActivity.showText(this, getString(R.string.pelephone_in_text_on_title), getString(R.string.pelephone_popup_text));
	}
}
