package com.oblezo.android.pico.paltel;

import android.app.Activity;
import android.content.DialogInterface;

import com.oblezo.android.pico.R;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * The error dialog of the CMMS flows: Retry and OK, each handed to the callback.
 */
public class PaltelErrorAndMessageHandler {

	public interface ErrorButtonCallBack {
		void onRetryClick();

		void onOkClick();
	}

	/**
	 * Any non-null callback gets a Retry button here.
	 */
	public static void handleConnectionError(Activity activity, ErrorButtonCallBack callBack, String msg, String title) {
		handleConnectionError(activity, callBack, msg, title, false);
	}

	/**
	 * @param callBack the buttons' callback; without one the dialog only has OK, which closes it
	 * @param okOnly show only the OK button
	 */
	public static void handleConnectionError(Activity activity, final ErrorButtonCallBack callBack, String msg,
			String title, boolean okOnly) {
		DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (callBack != null)
					callBack.onOkClick();
			}
		};
		// Only added to the dialog when callBack is non-null, so its direct call never meets null.
		DialogInterface.OnClickListener retry = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				callBack.onRetryClick();
			}
		};
		// okOnly hides Retry even with a callback; OK still reaches onOkClick.
		boolean withRetry = callBack != null && !okOnly;
		GUIUtils.createAlertDialog(activity, title, msg, ok, activity.getString(R.string.ok_button),
				withRetry ? retry : null, withRetry ? activity.getString(R.string.retry_button) : null,
				android.R.drawable.ic_dialog_alert);
	}
}
