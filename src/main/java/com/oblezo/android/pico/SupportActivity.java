/*
 * Opens an e-mail composer addressed to the support_email resource, with the app name and version
 * tags in the subject filled in. If no app handles mailto a toast says so, and the activity closes
 * either way.
 */
package com.oblezo.android.pico;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.oblezo.mvutil.ui.GUIUtils;

/**
 * Writes an e-mail to support (the support_email resource), then closes.
 */
public class SupportActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.support_email)));
		mail.putExtra(Intent.EXTRA_SUBJECT, PicoUtils.replaceKeyPhrasesWithAppInfo(getString(R.string.support_subject)));
		try {
			startActivity(mail);
		} catch (ActivityNotFoundException e) {
			GUIUtils.createToast(this, getString(R.string.no_app_error));
		}
		finish();
	}
}
