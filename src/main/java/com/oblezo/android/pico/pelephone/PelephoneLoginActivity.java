/*
 * Logs in with the user's mobile number as the only credential. onCreate sets up the server client
 * and push registration and hands over to offline mode when that applies. Otherwise it waits for a
 * typed number or, for a remembered user, logs in at once. login runs the server call off the UI
 * thread; back on the UI thread it either shows an error dialog with Retry or stores the result
 * and opens the main screen.
 */
package com.oblezo.android.pico.pelephone;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.pico.PelephoneInActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler.ErrorButtonCallBack;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

/**
 * The Pelephone login: the user's mobile number is the CMMS user; its login configuration is kept
 * and the main screen opens (with the IN screen over it after a typed login).
 */
public class PelephoneLoginActivity extends BaseCmmsLoginActivity {

	private static final String TAG = "PelephoneLoginActivity";
	private boolean typed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the offline check, so it happens even when offline mode takes over and the
		// layout below is never set.
		initCMMS(this, false);
		GCMWrapper.getInstance().initGCM(getString(R.string.c2dm_sender_id));
		if (checkOfflineMode())
			return;
		setContentView(R.layout.login_user);
		final EditText userEt = (EditText) findViewById(R.id.login_user_et);
		// Prefills the field with the number typed last time.
		if (Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME) != null)
			userEt.setText(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME));
		findViewById(R.id.login_confirm_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String user = userEt.getText().toString().trim();
				if (user.length() == 0) {
					handleErrors(ErrorType.EMPTY_FIELD_ERROR);
					return;
				}
				// login() sends Prefs' user name, so it must be stored before login starts. The
				// PELEPHONE_USERNAME copy only prefills the field on a later start.
				Prefs2.setString(Prefs2.PF.PELEPHONE_USERNAME, user);
				Prefs.setUserName(user);
				CmmsApi.setUserName(user);
				// Marks a typed login, so a success also opens the IN screen; a remembered login
				// leaves it false.
				typed = true;
				login();
			}
		});
		// a remembered user logs in again without asking
		if (Prefs.getRememberMe() && Prefs.getUsername() != null)
			login();
	}

	private void login() {
		showProgressDialog();
		new AsyncTask<Void, Void, BCombinedLoginResultWrapper>() {
			// Stays -1 unless the failure is a JsonManagerException. Its code then picks the
			// dialog, for example 13 for the first branch and 5 for the second, while 0 or -1
			// shows the connection error.
			private int errorCode = -1;

			@Override
			protected BCombinedLoginResultWrapper doInBackground(Void... params) {
				try {
					BCombinedLoginResultWrapper clrw = CMMSClrwParser.parse(CmmsApi.login(Prefs.getUsername()));
					sendPushToken();
					return clrw;
				} catch (Exception e) {
					Log.e(TAG, "login failed", e);
					if (e instanceof JsonManagerException)
						errorCode = ((JsonManagerException) e).getErrorCode();
					return null;
				}
			}

			@Override
			protected void onPostExecute(BCombinedLoginResultWrapper clrw) {
				if (clrw == null) {
					ErrorButtonCallBack callBack = new ErrorButtonCallBack() {
						public void onRetryClick() {
							// Retry starts a new task, whose error code starts again at -1.
							login();
						}

						public void onOkClick() {
						}
					};
					// the server's refusal by its code, as the SBB login shows it; no reply is a connection error
					if (errorCode == 13)
						handleLoginError13(callBack);
					else if (errorCode > 0)
						handleLoginError5(callBack);
					else
						handleErrors(ErrorType.CONNECTION_ERROR, callBack, -1);
					return;
				}
				LoginManager.setClrw(clrw);
				new OfflineMode(null).saveClrw(clrw);
				// Remembering the user makes the next onCreate log in without the button.
				Prefs.setRememberMe(true);
				startMainActivity();
				if (typed)
					startActivity(new Intent(PelephoneLoginActivity.this, PelephoneInActivity.class)
							.putExtra(PelephoneInActivity.SHOW_OK_BUTTON, true));
			}
		}.execute();
	}
}
