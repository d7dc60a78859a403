/*
 * Opens DialPadActivity to place a call to the number stored in PhApp.natvieCallPhoneNumber, after
 * setting PhApp.isFromNativeCaller. The number is passed as RemoteUID and StartCall is set to
 * true. Any Throwable, including a failure to start the activity, is logged and not rethrown.
 */
package com.oblezo.android.pico.intentservice;

import android.content.Intent;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.android.pico.DialPadActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.mvutil.Log;

public class DialerService extends WakefulIntentService {
	static final String TAG = "DialerService";
	
	public DialerService() {
		super(TAG);
	}

	@Override
	public void doWakefulWork(Intent intent) {
		try{
			PhApp.isFromNativeCaller = true;
			Log.d("aaa", "DialerService " + PhApp.natvieCallPhoneNumber);
			Intent dialerIntent = new Intent(AndroidAdapter.getContext(), DialPadActivity.class);
			dialerIntent.putExtra("RemoteUID", PhApp.natvieCallPhoneNumber);
			dialerIntent.putExtra("StartCall", Boolean.TRUE);
			// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
			// application context, not from an activity.
			dialerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			AndroidAdapter.getContext().startActivity(dialerIntent);
		}
		catch (Throwable e) {
			Log.e(TAG, "start activity error", e);
		}
		return;
	}
}
