package com.oblezo.android.pico.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.intentservice.DialerService;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.PrefsEnum;
import com.oblezo.mvutil.Log;

/**
 * Call interception: takes an outgoing call from the native dialer, cancels it there and hands
 * its number to the VoIP dial pad (DialerService). The component is enabled only while the user
 * chose interception and the client is registered.
 */
public class OutCallReceiver extends BroadcastReceiver {

	private static final String TAG = "OutCallReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// In the ordered broadcast, the result data holds the number as earlier receivers left it.
		// The extra holds the number as dialed.
		String number = getResultData();
		if (number == null)
			number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		if (number == null)
			return;
		Log.d(TAG, "intercepted call to " + number);
		// The number goes over in PhApp.natvieCallPhoneNumber, set before DialerService is
		// started.
		PhApp.natvieCallPhoneNumber = number;
		// the native call is cancelled; the VoIP dial pad places it
		setResultData(null);
		WakefulIntentService.sendWakefulWork(context, DialerService.class);
	}

	/**
	 * Enables the receiver iff the client is registered and the user enabled call interception.
	 */
	public static void setCallInterceptionIntentFilter(boolean registered) {
		Context context = AndroidAdapter.getContext();
		// An unregistered client always disables. Both NOT_SET and DISABLED_BY_USER disable too.
		boolean enable = registered && Prefs.isCallInterceptionEnabled() == PrefsEnum.CallInterceptionState.ENABLED_BY_USER;
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, OutCallReceiver.class),
				enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	public static boolean checkIfCallInterceptionIsEnabled(Context context) {
		// Only the explicit ENABLED state counts. A component never set (DEFAULT) reads as false.
		return context.getPackageManager().getComponentEnabledSetting(
				new ComponentName(context, OutCallReceiver.class)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
	}
}
