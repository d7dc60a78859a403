package com.oblezo.android.pico.c2dm;

import com.google.android.gcm.GCMRegistrar;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;

/**
 * Push helpers: the SIP header that tells the soft switch not to push calls to a client that
 * signed out, and stopping push.
 */
public class C2dmUtils {

	/** Sent in the REGISTER while the client is signed out of push. */
	public static final String PUSH_SIGNOUT_HEADER = "X-Push-Signout";

	public static void addPushSignoutHeader() {
		// The value is only a marker. What counts is that the header is present.
		MVPhoneCommands.addRegisterHeader(PUSH_SIGNOUT_HEADER, "1");
	}

	public static void removePushSignoutHeader() {
		MVPhoneCommands.removeRegisterHeader(PUSH_SIGNOUT_HEADER);
	}

	/** Stops push messages to this device. */
	public static void stopService() {
		// This only unregisters the device from GCM. The push-signout header is a separate step
		// and is left as it is.
		GCMRegistrar.unregister(AndroidAdapter.getContext());
	}
}
