package com.oblezo.android.pico;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.oblezo.android.pico.login.PicoStartTab;

/**
 * Opens the main screen on the recent calls (from the missed-call notification), then closes.
 */
public class LaunchRecentsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Single top together with reorder to front brings a running main screen forward instead
		// of stacking a new one.
		startActivity(new Intent(this, PicoStartTab.class).putExtra(PicoStartTab.EXTRA_TAB_CLASS, RecentCallsActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		finish();
	}
}
