package com.oblezo.android.pico;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.network.NetworkUtils;

/**
 * The application: sets up what the rest of the program reaches statically.
 */
public class PhApp extends Application {

	/** The next dial comes from a call intercepted in the native dialer. */
	public static boolean isFromNativeCaller = false;
	/** The number of the intercepted native call. */
	public static String natvieCallPhoneNumber;

	private static Activity currentActivity;

	@Override
	public void onCreate() {
		super.onCreate();
		AndroidAdapter.setContext(getApplicationContext());
	}

	public static synchronized Activity getCurrentActivity() {
		return currentActivity;
	}

	public static synchronized void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	/** Starts the phone engine's thread again unless it runs. */
	public static void reinitPhoneThread(Context context) {
		if (!MVPhoneCommands.isPhoneInitialized())
			MVPhoneCommands.init();
	}

	/** Hands the current network to the phone engine. */
	public static void reinitNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		MVPhoneCommands.networkChanged(NetworkUtils.isNetworkConnected(cm));
	}
}
