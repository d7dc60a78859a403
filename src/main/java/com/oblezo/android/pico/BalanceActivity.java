package com.oblezo.android.pico;

import android.os.Bundle;

import com.oblezo.android.pico.preferences.Prefs2;

/**
 * The account balance, as the SIP server last reported it with the registration (the billing
 * header, e.g. "credit-balance currency:EUR:12.50" shown as "credit balance EUR: 12.50").
 */
public class BalanceActivity extends BasePicoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String billing = Prefs2.getString(Prefs2.PF.BILLING_LAST_SIP_MESSAGE);
		// Null or empty shows upc_unknown. Order matters: dashes become spaces, " currency:" is
		// dropped, then each remaining colon gets a space.
		String text = billing == null || billing.equals("") ? getString(R.string.upc_unknown)
				: billing.replace("-", " ").replace(" currency:", " ").replace(":", ": ");
		InfoActivity.showText(this, getString(R.string.settings_balance), text);
	}
}
