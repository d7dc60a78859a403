package com.oblezo.android.pico;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.telephony.TelephonyManager;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;

/**
 * Helpers the whole program shares: string flags, restarts, the main screen, a call.
 */
public class PicoUtils {

	private static final String TAG = "PicoUtils";

	/** Placeholders in texts that take the application's name and version. */
	public static final String APP_NAME_TAG = "APP_NAME_TAG";
	public static final String APP_VERSION_TAG = "APP_VERSION_TAG";

	public enum PicoType {
		PICO_TYPE, PICO_BEZEQ_TYPE
	}

	/** A flag kept as a string resource: "1" or "true" is on. */
	public static boolean getStringBoolean(int resId) {
		// trim allows whitespace around the flag. Any other value, such as "yes" or "0", counts as
		// off.
		String value = AndroidAdapter.getContext().getString(resId).trim();
		return value.equals("1") || value.equalsIgnoreCase("true");
	}

	public static boolean isStandAlone() {
		return getStringBoolean(R.string.stand_alone_enable);
	}

	/** The brand's type from the vendor name resource. */
	public static PicoType getPicoTypeByVendorName() {
		String vendor = AndroidAdapter.getContext().getString(R.string.vendor_name);
		// Only a match that ignores case selects the second type. Any other vendor name gives the
		// default type.
		return vendor.equalsIgnoreCase("bezeq") ? PicoType.PICO_BEZEQ_TYPE : PicoType.PICO_TYPE;
	}

	public static String replaceKeyPhrasesWithAppInfo(String text) {
		if (text == null)
			return null;
		Context context = AndroidAdapter.getContext();
		// If the package lookup fails, the version tag is replaced by an empty string.
		String version = "";
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.e(TAG, "no version", e);
		}
		// Every occurrence of both tags is replaced. For example, "APP_NAME_TAG APP_VERSION_TAG"
		// with version 2.1 becomes the app_name text followed by " 2.1".
		return text.replace(APP_NAME_TAG, context.getString(R.string.app_name)).replace(APP_VERSION_TAG,
				String.valueOf(version));
	}

	public static void playNitificationSound() {
		try {
			Context context = AndroidAdapter.getContext();
			Ringtone ringtone = RingtoneManager.getRingtone(context,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			// getRingtone can answer null when no sound is available. Errors are only logged.
			if (ringtone != null)
				ringtone.play();
		} catch (Exception e) {
			Log.e(TAG, "notification sound", e);
		}
	}

	/** Closes the screens and starts again from the launcher. */
	public static void restartApplication() {
		restartApplication(true, true);
	}

	/**
	 * @param showSplash start the launcher (and its login) again
	 * @param closeActivities close the open screens
	 */
	public static void restartApplication(boolean showSplash, boolean closeActivities) {
		Context context = AndroidAdapter.getContext();
		// Screens are closed first, so the launcher does not start above old screens.
		if (closeActivities)
			BaseActivity.killAllActivities();
		if (showSplash) {
			Intent intent = new Intent(context, SplashActivity.class);
			// NEW_TASK is required when starting from the application context. CLEAR_TASK drops
			// whatever task was left.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.startActivity(intent);
		}
	}

	/** The main screen that a login opens. */
	public static Class<?> getMainGuiClass() {
		return PicoStartTab.class;
	}

	/** Calls a number from the dial pad, as a call handed over from the native dialer. */
	public static void startCalling(Context context, String number) {
		Intent intent = new Intent(context, DialPadActivity.class);
		intent.putExtra("RemoteUID", number);
		intent.putExtra("StartCall", Boolean.TRUE);
		// NEW_TASK lets callers that have no activity, such as a receiver, open the dial pad.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@SuppressWarnings("deprecation")
	public static String getIMEI(Context context) {
		// Without the phone permission the id is null, so callers must handle a null IMEI.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return tm.getDeviceId();
		} catch (SecurityException e) {
			Log.e(TAG, "no device id", e);
			return null;
		}
	}

	/**
	 * Whether every account field of the login's configuration (user, display name, authorization
	 * name, password, soft switch address, port, transport) has the given visibility; false without
	 * a configuration.
	 */
	public static boolean checkAllSettingsVisibilitiesAre(DistributionUserCOS.FieldVisibilityStatus status) {
		BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
		// A missing level anywhere in the configuration counts as not matching.
		if (clrw == null || clrw.getAcc() == null || clrw.getAcc().getFv() == null)
			return false;
		BConfigurationVisibility fv = clrw.getAcc().getFv();
		DistributionUserCOS.FieldVisibilityStatus[] fields = { fv.getUv(), fv.getDnv(), fv.getAnv(), fv.getApv(),
				fv.getSsav(), fv.getSspv(), fv.getSstv() };
		for (DistributionUserCOS.FieldVisibilityStatus field : fields) {
			// Compared by identity. One differing field, or a null field when status is not null,
			// gives false.
			if (field != status)
				return false;
		}
		return true;
	}
}
