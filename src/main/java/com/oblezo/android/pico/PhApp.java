package com.oblezo.android.pico;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.gcm.MissedCall.MissedCalls;
import com.oblezo.android.pico.receivers.CmpnsStartReceiver;
import com.oblezo.android.pico.receivers.ConnectivityReceiver;
import com.oblezo.android.pico.receivers.MVPhoneDataStateListener;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;

/**
 * The application: sets up what the rest of the program reaches statically, and starts the
 * receivers that run while it lives.
 */
public class PhApp extends Application {

	private static final String TAG = "PhApp";

	/** The next dial comes from a call intercepted in the native dialer. */
	public static boolean isFromNativeCaller = false;
	/** The number of the intercepted native call. */
	public static String natvieCallPhoneNumber;

	/** The application's resources, answering strings from the current language file first. */
	public static Resources customResource;

	private static Activity currentActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before anything else runs, because the rest of the program reaches the context
		// statically through AndroidAdapter.
		AndroidAdapter.setContext(getApplicationContext());
		// Wrapped once here. Screens that read customResource get the language file's strings.
		customResource = new LanguageResources(super.getResources());
		registerReceivers();
		reinitPhoneThread(this);
		// a missed call announced by push goes into the call log before the sync shows it
		GCMWrapper.missedCallPushListener = new GCMWrapper.MissedCallPushListener() {
			public void onMissedCall(String number) {
				MissedCalls.addMissedCall(number, System.currentTimeMillis());
			}
		};
	}

	private void registerReceivers() {
		// connectivity changes and the push client's START broadcast reach only receivers
		// registered at run time
		IntentFilter connectivity = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		IntentFilter start = new IntentFilter(CmpnsStartReceiver.ACTION_START);
		// From API 33 the export flag is given. Connectivity comes from the system, so its
		// receiver is exported; START comes only from inside the app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(new ConnectivityReceiver(), connectivity, Context.RECEIVER_EXPORTED);
			registerReceiver(new CmpnsStartReceiver(), start, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(new ConnectivityReceiver(), connectivity);
			registerReceiver(new CmpnsStartReceiver(), start);
		}
		// Listening can throw when telephony or the needed permission is missing. The app then
		// runs without data-state updates.
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			tm.listen(MVPhoneDataStateListener.getInstance(), PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
		} catch (RuntimeException e) {
			Log.e(TAG, "no data connection state", e);
		}
	}

	/**
	 * Synchronized with the setter, so every thread reads the latest activity.
	 */
	public static synchronized Activity getCurrentActivity() {
		return currentActivity;
	}

	public static synchronized void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	/** Starts the phone engine's thread again unless it runs. */
	public static void reinitPhoneThread(Context context) {
		// Starts the engine only if it is not running; a running engine is left alone.
		if (!MVPhoneCommands.isPhoneInitialized())
			MVPhoneCommands.init();
	}

	/** Hands the current network to the phone engine. */
	public static void reinitNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Only whether a network is connected is passed, not which kind.
		MVPhoneCommands.networkChanged(NetworkUtils.isNetworkConnected(cm));
	}

	/**
	 * The packaged resources, whose strings the current language file (by resource name) replaces
	 * where it has them.
	 */
	@SuppressWarnings("deprecation")
	private static class LanguageResources extends Resources {

		LanguageResources(Resources base) {
			// Shares the base's assets, metrics and configuration, so every lookup that is not a
			// string answers as the packaged resources do.
			super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
		}

		@Override
		public CharSequence getText(int id) throws NotFoundException {
			// Only string resources are looked up, by entry name: R.string.app_name is looked up
			// as "app_name". A null answer falls back to the packaged text.
			if ("string".equals(getResourceTypeName(id))) {
				String text = ResourceManager.getInstance().getCurrentSto().getString(getResourceEntryName(id));
				if (text != null)
					return text;
			}
			return super.getText(id);
		}
	}
}
