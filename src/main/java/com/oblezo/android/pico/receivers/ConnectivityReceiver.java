package com.oblezo.android.pico.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.android.pico.intentservice.ConnectivityService;

/**
 * Hands every connectivity change after a login to ConnectivityService (registered at run time by PhApp, since
 * manifest receivers no longer get CONNECTIVITY_CHANGE).
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// the sticky broadcast delivered at registration is the state we start in, not a change; the
		// service updates the account, so it waits for a login to set one up
		if (isInitialStickyBroadcast() || !MVPhoneCommands.isAccountSet())
			return;
		// The wakeful hand-off keeps the device awake until ConnectivityService takes the work,
		// since onReceive returns at once.
		WakefulIntentService.sendWakefulWork(context, ConnectivityService.class);
	}
}
