/*
 * Builds a send-to intent carrying the invite text, with the application's name and version filled
 * in. It starts that intent and closes at once, whether or not an app took it.
 */
package com.oblezo.android.pico;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.oblezo.mvutil.ui.GUIUtils;

/**
 * Invites a friend by e-mail or SMS ("INVITE_METHOD" extra), then closes.
 */
public class InviteActivity extends BaseActivity {

	public enum InviteMethod {
		EMAIL, SMS
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String text = PicoUtils.replaceKeyPhrasesWithAppInfo(getString(R.string.invite_text));
		Intent invite;
		// Only the exact string "SMS" picks SMS. A missing or other extra falls back to e-mail,
		// which also gets a subject.
		if (InviteMethod.SMS.toString().equals(getIntent().getStringExtra("INVITE_METHOD"))) {
			invite = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")).putExtra("sms_body", text);
		} else {
			invite = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).putExtra(Intent.EXTRA_TEXT, text);
			invite.putExtra(Intent.EXTRA_SUBJECT, PicoUtils.replaceKeyPhrasesWithAppInfo(getString(R.string.invite_subject)));
		}
		try {
			startActivity(invite);
		} catch (ActivityNotFoundException e) {
			GUIUtils.createToast(this, getString(R.string.no_app_error));
		}
		finish();
	}
}
