/*
 * Builds the alert popups shown when server calls fail, all through GUIUtils.createAlertDialog.
 * The connection error passes null for the first listener and label and a dismissing OK as the
 * second button. The management error adds a Help button that opens the embedded browser.
 * handleNoInternetError checks connectivity first and shows the connection error only when there
 * is no network, so a caller can stop its request when it returns true.
 */
package com.oblezo.android.pico.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * The error popups of the server calls.
 */
public class ErrorHandler {

	/** Shows the connection error when there is no network; true when it did. */
	public static boolean handleNoInternetError(Activity activity) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (NetworkUtils.isNetworkConnected(cm))
			return false;
		handleConnectionError(activity);
		return true;
	}

	public static void handleConnectionError(Activity activity) {
		GUIUtils.createAlertDialog(activity, activity.getString(R.string.connection_error_title),
				activity.getString(R.string.connection_error_message), null, null, dismiss(),
				activity.getString(R.string.ok_button), android.R.drawable.ic_dialog_alert);
	}

	/** An error of the service management: Retry closes the popup, Help opens the help page of helpType. */
	public static void handleAppManagementError(final Activity activity, int titleRef, int msgRef, int helpRef, int retryRef,
			final UPCEmbeddedBrowserActivity.EmbeddedType helpType) {
		DialogInterface.OnClickListener help = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The help type travels in the extra as its toString text, so the browser screen
				// receives a string, not the enum.
				activity.startActivity(new Intent(activity, UPCEmbeddedBrowserActivity.class).putExtra(
						UPCEmbeddedBrowserActivity.EXTRA_EMBEDDED_TYPE, helpType.toString()));
			}
		};
		GUIUtils.createAlertDialog(activity, activity.getString(titleRef), activity.getString(msgRef), help,
				activity.getString(helpRef), dismiss(), activity.getString(retryRef), android.R.drawable.ic_dialog_alert);
	}

	/**
	 * Returns a new listener on each call; dismissing is the whole action of the OK and Retry
	 * buttons.
	 */
	private static DialogInterface.OnClickListener dismiss() {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};
	}
}
