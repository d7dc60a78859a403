package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm, not served): there
 * is no Google server here, so register() makes the registration id on the device
 * ("local-<sender>-<ANDROID_ID>"), keeps it, and delivers the REGISTRATION broadcast that GCM
 * would send. Pushes are delivered as com.google.android.c2dm.intent.RECEIVE broadcasts.
 */
public final class GCMRegistrar {

	public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	public static final String EXTRA_REGISTRATION_ID = "registration_id";
	public static final String EXTRA_UNREGISTERED = "unregistered";

	private static final String PREFS = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Every device here can receive the stand-in's pushes. */
	public static void checkDevice(Context context) {
	}

	/** The manifest must declare the receiver that starts the GCM intent service. */
	public static void checkManifest(Context context) {
		// Only the RECEIVE receiver is checked here; the library also requires the C2D_MESSAGE
		// permission and a REGISTRATION receiver.
		Intent intent = new Intent(ACTION_RECEIVE).setPackage(context.getPackageName());
		if (context.getPackageManager().queryBroadcastReceivers(intent, 0).isEmpty())
			throw new IllegalStateException("No receiver for " + ACTION_RECEIVE + " in the manifest");
	}

	public static void register(Context context, String... senderIds) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String regId = "local-" + (senderIds.length > 0 ? senderIds[0] : "") + "-" + androidId;
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
		context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
				.putExtra(EXTRA_REGISTRATION_ID, regId));
	}

	public static void unregister(Context context) {
		String regId = getRegistrationId(context);
		prefs(context).edit().remove(PROPERTY_REG_ID).commit();
		if (regId.length() > 0)
			context.sendBroadcast(new Intent(ACTION_REGISTRATION).setPackage(context.getPackageName())
					.putExtra(EXTRA_UNREGISTERED, regId));
	}

	/** The stored registration id, "" when there is none. */
	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
