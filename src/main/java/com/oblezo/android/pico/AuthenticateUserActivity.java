/*
 * Shows a progress text, runs the second authentication on a background thread, and handles the
 * outcome on the UI thread. The failure reason comes from the result, or from the last CMS error
 * when the call returned null. Success shows a success message. An authorization failure opens the
 * password-changed popup and closes the screen. Other failures go to the no-internet handler
 * first, then to the app-management error popup.
 */
package com.oblezo.android.pico;

import android.os.AsyncTask;
import android.os.Bundle;

import com.oblezo.android.pico.cms.CmsKeepAliveManager;
import com.oblezo.android.pico.login.UPCEmbeddedBrowserActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.manager.CmsWrapper;

/**
 * Service management: checks the user with the service again (second authentication) before the
 * account can be managed. A changed password asks for a new login.
 */
public class AuthenticateUserActivity extends BasePicoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The connection message stays visible until onPostExecute replaces it or the screen
		// closes.
		InfoActivity.showText(this, getString(R.string.settings_app_management), getString(R.string.progress_dialog_connection_msg));
		new AsyncTask<Void, Void, BAuthenticateResultWrapper>() {
			@Override
			protected BAuthenticateResultWrapper doInBackground(Void... params) {
				return CmsWrapper.secondAuthenticate(Prefs.getUsername(), Prefs.getDomain());
			}

			@Override
			protected void onPostExecute(BAuthenticateResultWrapper result) {
				// With a null result there is no wrapper to ask, so the reason is taken from
				// CmsWrapper's last recorded error.
				OperationFailureReasons reason = result != null ? result.getFailureReason()
						: CmsWrapper.getLastErrorFromCMS().getFailureReason();
				if (reason == OperationFailureReasons.NONE) {
					InfoActivity.showText(AuthenticateUserActivity.this, getString(R.string.settings_app_management),
							getString(R.string.authenticate_success));
				} else if (reason == OperationFailureReasons.AUTHORIZATION_REQUIRED || reason == OperationFailureReasons.ACCESS_DENIED) {
					CmsKeepAliveManager.handlePasswordChangedPopup();
					finish();
				} else if (!ErrorHandler.handleNoInternetError(AuthenticateUserActivity.this)) {
					ErrorHandler.handleAppManagementError(AuthenticateUserActivity.this, R.string.reset_error_popup_title,
							R.string.authenticate_error_msg, R.string.reset_error_popup_help, R.string.ok_button,
							UPCEmbeddedBrowserActivity.EmbeddedType.HELP_SETTINGS);
				}
			}
		}.execute();
	}
}
