package com.oblezo.android.pico;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.oblezo.android.pico.login.PicoStartTab;

/**
 * Opens the main screen on the tab given by the "tab_class" extra (from a notification), then
 * closes.
 */
public class LaunchTabActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, PicoUtils.getMainGuiClass());
		// The extra is passed on unchanged. When it is missing, null is passed.
		intent.putExtra(PicoStartTab.EXTRA_TAB_CLASS, getIntent().getSerializableExtra(PicoStartTab.EXTRA_TAB_CLASS));
		// A running main screen is reused rather than started a second time.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		finish();
	}
}
