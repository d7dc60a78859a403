/*
 * Fills the screen with the terms-of-use title and text through InfoActivity.showText, whose OK
 * button closes it.
 */
package com.oblezo.android.pico;

import android.os.Bundle;

/**
 * Shows the terms of use.
 */
public class PelephoneTCActivity extends BasePicoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InfoActivity.showText(this, getString(R.string.pelephone_tc_title), getString(R.string.full_tc_text));
	}
}
