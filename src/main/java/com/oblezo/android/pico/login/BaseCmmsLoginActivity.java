package com.oblezo.android.pico.login;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler;
import com.oblezo.android.pico.paltel.PaltelErrorAndMessageHandler.ErrorButtonCallBack;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

/**
 * The base of the logins through the CMMS server: sets the CMMS client up from the resources,
 * shows the login errors, logs in offline with the last configuration when there is no network,
 * and opens the main screen once logged in.
 */
public class BaseCmmsLoginActivity extends BasePicoActivity {

	public enum ErrorType {
		CONNECTION_ERROR, VALIDATION_ERROR, SIGNUP_ERROR, UPDATE_PUSH_TOKEN_ERROR, ADDRESS_BOOK_ERROR, VALIDATE_FIELD_ERROR,
		EMPTY_FIELD_ERROR
	}

	/**
	 * Points the CMMS client at the servers of the resources (cmms_urls, cmms_base_url_version,
	 * cmms_end_point), with the chosen domain and the stored user.
	 * 
	 * @param noImsi the device is known without its SIM's IMSI
	 */
	public static void initCMMS(Context context, boolean noImsi) {
		// All CMMS addresses come from resources.
		CmmsApi.init(context, context.getResources().getStringArray(R.array.cmms_urls),
				context.getString(R.string.cmms_base_url_version), context.getString(R.string.cmms_end_point));
		String domain = Prefs2.getString(Prefs2.PF.UPC_DOMAIN);
		// A domain chosen earlier wins over default_domain_name.
		CmmsApi.setDomainName(domain != null ? domain : context.getString(R.string.default_domain_name));
		// No user name is set until one is stored.
		if (Prefs.getUsername() != null)
			CmmsApi.setUserName(Prefs.getUsername());
	}

	/**
	 * After a login, off the UI thread: sends the device's push registration id to the CMMS when
	 * it differs from the one saved after the last send, then saves it. A failed send is only logged.
	 */
	public static void sendPushToken() {
		String token = GCMWrapper.getInstance().getRegistrationId();
		// Nothing is sent when there is no registration id yet, or when this id was already sent.
		if (token == null || token.equals(Prefs2.getString(Prefs2.PF.PALTEL_PUSH_TOKEN)))
			return;
		try {
			CmmsApi.updatePushToken(Prefs.getUsername(), token);
			// Saved only after the send succeeds, so a failed send is tried again after the next
			// login.
			Prefs2.setString(Prefs2.PF.PALTEL_PUSH_TOKEN, token);
		} catch (JsonManagerException e) {
			Log.e("BaseCmmsLoginActivity", "sendPushToken", e);
		}
	}

	/**
	 * Without a network, logs in with the configuration of the last login, as long as the offline
	 * logins stay under the limit the server set; true when it did.
	 */
	protected boolean checkOfflineMode() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// With a network the normal login runs. The offline path is only for no network.
		if (NetworkUtils.isNetworkConnected(cm))
			return false;
		BCombinedLoginResultWrapper clrw = new OfflineMode(null).readClrw();
		int counter = Prefs.getOfflineModeCounter();
		// Needs a stored login result and refuses once the count of offline logins in a row
		// reaches the limit. With a limit of 3, the fourth is refused.
		if (clrw == null || counter >= Prefs.getOfflineModeMaxCounter())
			return false;
		// Counted before the main screen starts. Only an online login resets the count.
		Prefs.setOfflineModeCounter(counter + 1);
		// Set before startMainActivity, which reads it to decide whether to keep the counter.
		LoginManager.loginMethod = LoginClassification.LoginMethod.OFFLINE_LOGIN;
		LoginManager.setClrw(clrw);
		startMainActivity();
		return true;
	}

	protected void handleErrors(ErrorType errorType) {
		handleErrors(errorType, null, -1);
	}

	/**
	 * Shows the error; the callback gets Retry and OK (without one there is only OK).
	 * 
	 * @param errorCode the server's code, shown with the message; -1 for none
	 */
	protected void handleErrors(ErrorType errorType, ErrorButtonCallBack callBack, int errorCode) {
		// The progress dialog goes away before any error dialog is shown.
		hideProgressDialog();
		int msg;
		switch (errorType) {
		case VALIDATION_ERROR:
			msg = R.string.validation_error_msg;
			break;
		case SIGNUP_ERROR:
			msg = R.string.signup_error_msg;
			break;
		case UPDATE_PUSH_TOKEN_ERROR:
			msg = R.string.push_token_error_msg;
			break;
		case ADDRESS_BOOK_ERROR:
			msg = R.string.address_book_error_msg;
			break;
		case VALIDATE_FIELD_ERROR:
			msg = R.string.validate_field_error_msg;
			break;
		case EMPTY_FIELD_ERROR:
			msg = R.string.empty_field_error_msg;
			break;
		// CONNECTION_ERROR and any other type get the connection text.
		default:
			msg = R.string.connection_error_message;
			break;
		}
		// The code is added only when positive, giving "message (42)". 0 and -1 add nothing.
		String text = getString(msg) + (errorCode > 0 ? " (" + errorCode + ")" : "");
		// Only CONNECTION_ERROR gets the connection title. Every other type gets the login title.
		PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, text, getString(
				errorType == ErrorType.CONNECTION_ERROR ? R.string.connection_error_title : R.string.login_error_title));
	}

	/** The login was refused (server code 5, and codes without their own text). */
	protected void handleLoginError5(ErrorButtonCallBack callBack) {
		hideProgressDialog();
		PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.login_error_5_msg),
				getString(R.string.login_error_title));
	}

	/** The account is in use on another device (server code 13). */
	protected void handleLoginError13(ErrorButtonCallBack callBack) {
		hideProgressDialog();
		PaltelErrorAndMessageHandler.handleConnectionError(this, callBack, getString(R.string.login_error_13_msg),
				getString(R.string.login_error_title));
	}

	/** Applies the login's configuration (the phone registers) and opens the main screen. */
	protected void startMainActivity() {
		hideProgressDialog();
		// An online login ends the run of offline logins.
		if (LoginManager.loginMethod != LoginClassification.LoginMethod.OFFLINE_LOGIN)
			Prefs.setOfflineModeCounter(0);
		LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
		LoginManager.initClrwSettings();
		Intent main = new Intent(this, PicoUtils.getMainGuiClass());
		// The extras of the intent that opened this screen go on to the main screen.
		if (getIntent().getExtras() != null)
			main.putExtras(getIntent().getExtras());
		startActivity(main);
		// The login screen closes so that Back does not return to it.
		finish();
	}

	/** Gives the buttons of the screen shown the login's button colour. */
	protected void fixLayout() {
		fixButtons(getWindow().getDecorView());
	}

	private void fixButtons(View view) {
		// Walks the whole view tree, so nested buttons get button_color too.
		if (view instanceof Button) {
			setBtnTextColor((Button) view, R.color.button_color);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				fixButtons(((ViewGroup) view).getChildAt(i));
		}
	}

	protected void setBtnTextColor(Button btn, int btnColor) {
		btn.setTextColor(getResources().getColor(btnColor));
	}
}
