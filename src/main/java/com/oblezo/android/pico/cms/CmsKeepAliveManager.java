package com.oblezo.android.pico.cms;

import android.app.Activity;
import android.content.DialogInterface;

import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UpdateManager;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

/**
 * What the CMS keep-alive's answers do: a changed password (or a revoked authorization) signs the
 * client off after telling the user; a new version is offered.
 */
public class CmsKeepAliveManager {

	/** Runs on the keep-alive Timer thread. */
	public static CmsKeepAlive.KeepAliveResult keepAliveResult = new CmsKeepAlive.KeepAliveResult() {
		@Override
		public void onKeepAliveResult(BCombinedLoginResultWrapper clrw, OperationFailureReasons reason) {
			// These three reasons end the session. Any other failure is ignored until the next
			// round.
			if (reason == OperationFailureReasons.AUTHORIZATION_REQUIRED || reason == OperationFailureReasons.ACCESS_DENIED
					|| reason == OperationFailureReasons.PASSWORD_CHANGED_NEED_ACTIVATE) {
				handlePasswordChangedPopup();
			} else if (clrw != null && clrw.isUa() && clrw.getUl() != null) {
				UpdateManager.getInstance().setUpdateVersionLink(clrw.getUl());
				UpdateManager.getInstance().newUpdateAvailable(clrw.getUvfi(), clrw.isCu());
			}
		}
	};

	/**
	 * Tells the user the password changed (on the screen in front, if any), then signs the client
	 * off so the next start asks for the login again.
	 */
	public static void handlePasswordChangedPopup() {
		final Activity activity = PhApp.getCurrentActivity();
		// With no screen in front there is nobody to tell, so the client is signed off at once.
		if (activity == null) {
			LoginManager.signOffClient(true);
			return;
		}
		// This runs on the timer thread, and the dialog has to be built on the UI thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				GUIUtils.createAlertDialog(activity, activity.getString(R.string.password_changed_title),
						activity.getString(R.string.password_changed_msg), new DialogInterface.OnClickListener() {
							// Sign-off waits for OK so the user sees the message first.
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								LoginManager.signOffClient(true);
							}
						}, activity.getString(R.string.ok_button), null, null, android.R.drawable.ic_dialog_alert);
			}
		});
	}
}
