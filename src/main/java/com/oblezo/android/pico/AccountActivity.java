/*
 * Fills the account text resource with three stored preferences (username, customer id and domain)
 * and shows it in the info screen.
 */
package com.oblezo.android.pico;

import android.os.Bundle;

import com.oblezo.android.pico.preferences.Prefs;

/**
 * Shows the account: user name, number and domain.
 */
public class AccountActivity extends BasePicoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InfoActivity.showText(this, getString(R.string.settings_account), getString(R.string.account_text,
				value(Prefs.getUsername()), value(Prefs.getCustomerId()), value(Prefs.getDomain())));
	}

	private String value(String value) {
		// A missing preference is shown as the unknown text, not as the word null.
		return value == null ? getString(R.string.upc_unknown) : value;
	}
}
