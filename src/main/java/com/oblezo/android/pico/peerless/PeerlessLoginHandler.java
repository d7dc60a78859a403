/*
 * Logs the user in on a background thread from the device identifier alone. CmmsApi resolves the
 * user name, and the login reply is parsed, stored through OfflineMode and followed by the push
 * token. Then, on the UI thread, the result is installed in LoginManager and the main screen
 * opens. An unknown user or any failure is only logged and ends the flow, so the user sees
 * nothing.
 */
package com.oblezo.android.pico.peerless;

import android.content.Intent;
import android.os.AsyncTask;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.UserCredentialsResponse;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.paltel.CMMSClrwParser;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

/**
 * Peerless silent login: the CMMS finds the user by the device's IMEI and sends its configuration;
 * the client logs in with it and opens the main screen, without asking the user anything.
 */
public class PeerlessLoginHandler {

	private static final String TAG = "PeerlessLoginHandler";
	private static PeerlessLoginHandler instance;

	/**
	 * One shared handler, created lazily under the class lock.
	 */
	public static synchronized PeerlessLoginHandler getInstance() {
		if (instance == null)
			instance = new PeerlessLoginHandler();
		return instance;
	}

	public void runSilentLogin(final String imei) {
		new AsyncTask<Void, Void, BCombinedLoginResultWrapper>() {
			@Override
			protected BCombinedLoginResultWrapper doInBackground(Void... params) {
				try {
					UserCredentialsResponse user = CmmsApi.getUserByImei(imei);
					if (user == null || user.getUserName() == null)
						return null;
					// The user name is stored before the login call, so it stays saved even if the
					// login below fails.
					Prefs.setUserName(user.getUserName());
					BCombinedLoginResultWrapper clrw = CMMSClrwParser.parse(CmmsApi.login(user.getUserName()));
					new OfflineMode(null).saveClrw(clrw);
					BaseCmmsLoginActivity.sendPushToken();
					return clrw;
				} catch (Exception e) {
					Log.e(TAG, "silent login failed", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(BCombinedLoginResultWrapper clrw) {
				// Null means the user was unknown or a step failed; the current screen stays as it
				// is.
				if (clrw == null)
					return;
				LoginManager.setClrw(clrw);
				LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
				LoginManager.initClrwSettings();
				Intent intent = new Intent(AndroidAdapter.getContext(), PicoUtils.getMainGuiClass());
				// This flow holds no activity, and starting an activity from a context that is not
				// an activity needs FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				AndroidAdapter.getContext().startActivity(intent);
			}
		}.execute();
	}
}
