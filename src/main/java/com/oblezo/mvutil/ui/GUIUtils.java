/*
 * Static helpers around Android dialogs, toasts, the input method and the key guard.
 * areYouSurePopup builds on createAlertDialog, putting the no label on the negative button and yes
 * on the positive one. disableKeyguard and enableKeyguard share one static lock: the first creates
 * it and the second re-enables and clears it.
 */
package com.oblezo.mvutil.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/**
 * Dialogs, toasts, the soft keyboard and the key guard.
 */
public class GUIUtils {

	/**
	 * Each button of areYouSurePopup dismisses the dialog and then calls one of these.
	 */
	public interface ExecuteAreYouSure {
		void executeOnYes();

		void executeOnNo();
	}

	/**
	 * Null while no lock is held; both key-guard methods are static synchronized, so they change
	 * it one at a time.
	 */
	private static KeyguardManager.KeyguardLock keyguardLock;

	/**
	 * Shows an alert. The first button is the negative (or only) one, the second the positive one;
	 * a button whose label is null is left out.
	 */
	public static AlertDialog createAlertDialog(Context context, String title, String msg,
			DialogInterface.OnClickListener firstListener, String firstLabel,
			DialogInterface.OnClickListener secondListener, String secondLabel, int icon) {
		// The dialog is not cancelable, so the back key and taps outside don't close it.
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(msg).setIcon(icon)
				.setCancelable(false);
		if (firstLabel != null)
			builder.setNegativeButton(firstLabel, firstListener);
		if (secondLabel != null)
			builder.setPositiveButton(secondLabel, secondListener);
		AlertDialog dialog = builder.create();
		// On a finishing activity the dialog is built and returned but not shown; any other
		// context shows it.
		if (!(context instanceof Activity) || !((Activity) context).isFinishing())
			dialog.show();
		return dialog;
	}

	public static void createToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static void areYouSurePopup(Context context, String title, String msg, final ExecuteAreYouSure execute,
			String yes, String no) {
		createAlertDialog(context, title, msg, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				execute.executeOnNo();
			}
		}, no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				execute.executeOnYes();
			}
		}, yes, android.R.drawable.ic_dialog_alert);
	}

	public static void closeKeyBoard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Without a view there is no window token to pass, so nothing is hidden.
		if (imm != null && view != null)
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Lets an incoming call's screen show over the key guard. */
	@SuppressWarnings("deprecation")
	public static synchronized void disableKeyguard(Context context) {
		// Repeated calls reuse one lock until enableKeyguard clears it.
		if (keyguardLock == null) {
			KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			keyguardLock = km.newKeyguardLock("pico");
		}
		keyguardLock.disableKeyguard();
	}

	@SuppressWarnings("deprecation")
	public static synchronized void enableKeyguard(Context context) {
		if (keyguardLock != null) {
			keyguardLock.reenableKeyguard();
			keyguardLock = null;
		}
	}
}
