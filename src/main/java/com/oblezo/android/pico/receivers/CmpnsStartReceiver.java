package com.oblezo.android.pico.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblezo.android.pico.c2dm.CmpnsMessageHandler;
import com.oblezo.android.pico.preferences.Prefs;

/**
 * Receives the push client's START broadcast (a push message as JSON in "message") and hands it to
 * CmpnsMessageHandler.
 */
public class CmpnsStartReceiver extends BroadcastReceiver {

	public static final String ACTION_START = "com.ixlator.android.cmpns.action.START";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing "message" extra is passed on as null. The handler also gets the current
		// Prefs.isAppOpen() value.
		CmpnsMessageHandler.handleCmpnsMessage(intent.getStringExtra("message"), Prefs.isAppOpen());
	}
}
