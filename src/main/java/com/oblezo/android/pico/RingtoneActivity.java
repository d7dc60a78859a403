/*
 * Opens the system ringtone picker, pre-selected with the stored choice. On its result it writes
 * the picked URI into the default shared preferences under one of two keys, then closes.
 */
package com.oblezo.android.pico;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Picks the ringtone of calls, or of chat messages with the "XMPP_RING" extra, and keeps it.
 */
@SuppressWarnings("deprecation")
public class RingtoneActivity extends BaseActivity {

	public static final String CALL_RINGTONE = "call_ringtone";
	public static final String CHAT_RINGTONE = "chat_ringtone";

	private String key;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean chat = getIntent().getBooleanExtra("XMPP_RING", false);
		// The key is set before the picker starts, and onActivityResult uses it to store the
		// result under the same key.
		key = chat ? CHAT_RINGTONE : CALL_RINGTONE;
		Intent pick = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
		pick.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, chat ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_RINGTONE);
		String current = PreferenceManager.getDefaultSharedPreferences(this).getString(key, null);
		if (current != null)
			pick.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(current));
		startActivityForResult(pick, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null) {
			Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			// Picking silent gives a null URI, which is stored as null. A cancelled pick leaves
			// the old value.
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString(key, uri == null ? null : uri.toString()).apply();
		}
		finish();
	}
}
