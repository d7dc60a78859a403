package com.oblezo.android.pico.login;

import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.BaseActivity;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.SplashActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;

/**
 * The base of the main screen: closing the application, starting a call that came by push, and
 * the XMPP switches.
 */
@SuppressWarnings("deprecation")
public class BasePicoStart extends TabActivity {

	private static final String TAG = "BasePicoStart";

	/** How long a logout waits for the SIP unregister (ms) when the server sets no time. */
	public static int sipUnregisterTimeout = 3000;

	/** The main screen while it lives. */
	private static BasePicoStart mainScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept static so closeApplication can finish the main screen from outside it.
		mainScreen = this;
	}

	@Override
	public Resources getResources() {
		// the tab labels read the current language file's strings, as the screens do
		return PhApp.customResource;
	}

	@Override
	protected void onDestroy() {
		// Cleared only if it still holds this instance, so a newer main screen created before this
		// one is destroyed keeps its reference.
		if (mainScreen == this)
			mainScreen = null;
		super.onDestroy();
	}

	/**
	 * Closes the screens; a full close also logs the phone out.
	 */
	public static void closeApplication(boolean fullClose) {
		closeApplication(fullClose, true);
	}

	public static void closeApplication(boolean fullClose, boolean closeActivities) {
		closeApplication(fullClose, closeActivities, false, false);
	}

	/**
	 * @param fullClose log the phone out and remove the notifications; otherwise the phone stays
	 *            registered (standby)
	 * @param closeActivities finish the open screens
	 * @param staticRegistration the server keeps the registration, so no unregister is sent
	 * @param showLogin start again at the login (after a logout)
	 */
	public static void closeApplication(boolean fullClose, boolean closeActivities, boolean staticRegistration,
			boolean showLogin) {
		Log.d(TAG, "closeApplication full=" + fullClose + " staticRegistration=" + staticRegistration);
		Context context = AndroidAdapter.getContext();
		if (fullClose) {
			LoginManager.setAppState(LoginManager.AppLoginState.CLOSED);
			// A static registration stays on the server, so no unregister is sent. The
			// notifications are still removed.
			if (!staticRegistration) {
				MVPhoneCommands.logout();
			}
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		} else {
			// Standby: the phone stays registered and only the open flag is cleared.
			Prefs.setAppOpen(false);
		}
		if (closeActivities) {
			BaseActivity.killAllActivities();
			// The main screen is finished through its own reference. Null means no main screen is
			// alive.
			if (mainScreen != null)
				mainScreen.finish();
		}
		if (showLogin) {
			// The context need not be an activity, and starting one from outside an activity needs
			// FLAG_ACTIVITY_NEW_TASK.
			context.startActivity(new Intent(context, SplashActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}

	/** A call came by push while the application is open: the main screen comes to the front for it. */
	public static void startPushCall() {
		Context context = AndroidAdapter.getContext();
		// REORDER_TO_FRONT brings a running instance of the main screen forward rather than
		// stacking a new one.
		context.startActivity(new Intent(context, PicoUtils.getMainGuiClass()).addFlags(
				Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
	}

	/** Chat is on only when the xmpp_enable resource is exactly "1". */
	public static boolean xmppEnabled() {
		return AndroidAdapter.getContext().getString(R.string.xmpp_enable).equals("1");
	}

	public static boolean xmppUIEnabled() {
		// The chat screens need chat itself on as well as the UI switch.
		return xmppEnabled() && PicoUtils.getStringBoolean(R.string.xmpp_ui_enable);
	}
}
