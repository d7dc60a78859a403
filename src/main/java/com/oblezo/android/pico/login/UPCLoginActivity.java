package com.oblezo.android.pico.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.genericlogin.gvt.GVTLoginGuiListener;
import com.oblezo.android.pico.genericlogin.gvt.GVTLoginHandler;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.util.List;

/**
 * The GVT login screen. It drives GVTLoginHandler: token and language file, the portal page
 * (which hands back the access token), the user's numbers (the user picks one when there are
 * several), activation, user data, the login configuration and the push token; then the phone is
 * set up and the main screen opens. A failed step can be tried again.
 */
public class UPCLoginActivity extends BasePicoActivity implements GVTLoginGuiListener {

	/** Why a login stopped for a new version. */
	public enum LoginResult {
		UPDATE_VERSION, CRITICAL_UPDATE_VERSION
	}

	/** The result of a login at the CMS, by code. */
	public enum LoginCMSResult {
		SUCCESS(0), FAILURE(1);

		private final int code;

		LoginCMSResult(int code) {
			this.code = code;
		}

		/** The result of a code; FAILURE for an unknown code. */
		public static LoginCMSResult findValue(int code) {
			for (LoginCMSResult result : values()) {
				if (result.code == code)
					return result;
			}
			// Never null: an unknown code counts as FAILURE.
			return FAILURE;
		}
	}

	private TextView statusTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upc_login);
		statusTv = (TextView) findViewById(R.id.upc_login_status_tv);
		findViewById(R.id.upc_login_retry_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button stays hidden until the next failure, and the step that failed runs
				// again.
				v.setVisibility(View.GONE);
				showProgressDialog();
				GVTLoginHandler.getInstance().runLastLoginPhase();
			}
		});
		// Set before the first step runs, so every result reaches this screen.
		GVTLoginHandler.getInstance().setPhoneListener(this);
		GCMWrapper.getInstance().initGCM(getString(R.string.c2dm_sender_id));
		showProgressDialog();
		GVTLoginHandler.getInstance().runGetToken();
	}

	/** Shows why the step failed and offers to try it again. */
	private void failed(int msg, int errorCode) {
		hideProgressDialog();
		// Example: errorCode 42 shows "message (42)", while 0 or less shows the message alone.
		statusTv.setText(getString(msg) + (errorCode > 0 ? " (" + errorCode + ")" : ""));
		findViewById(R.id.upc_login_retry_button).setVisibility(View.VISIBLE);
	}

	public void onGetTokenResult(ResultState state, int errorCode) {
		if (state == ResultState.FAILURE)
			failed(R.string.connection_error_message, errorCode);
	}

	public void onGetClientLanguageResourcesResult(ResultState state, int errorCode) {
		// The texts fall back to the packaged ones, so the login goes on either way: a remembered user
		// still activated logs in again with its stored id (the server's combined login and update
		// check), any other to the portal.
		if (Prefs.getRememberMe() && Prefs.isActivated(Prefs.getCustomerId())) {
			GVTLoginHandler.getInstance().runGetClrw();
			return;
		}
		hideProgressDialog();
		// Set as the last phase, so the retry button reruns the portal page.
		GVTLoginHandler.getInstance().setLastLoginPhase(GVTLoginHandler.LoginPhase.PORTAL_WEBPAGE);
		GVTLoginHandler.getInstance().runLastLoginPhase();
	}

	public void onValidateResult(ResultState state, int errorCode, final List<String> mobileNumbers,
			OperationFailureReasons reason, int gec) {
		hideProgressDialog();
		// An empty or missing number list counts as a failure too.
		if (state == ResultState.FAILURE || mobileNumbers == null || mobileNumbers.isEmpty()) {
			failed(R.string.validation_error_msg, errorCode);
			return;
		}
		// A single number is activated without asking.
		if (mobileNumbers.size() == 1) {
			activate(mobileNumbers.get(0));
			return;
		}
		statusTv.setText(R.string.upc_login_choose_number);
		ListView list = (ListView) findViewById(R.id.upc_login_numbers_lv);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mobileNumbers));
		list.setVisibility(View.VISIBLE);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list is hidden at once, so a second tap cannot activate another number.
				parent.setVisibility(View.GONE);
				activate(mobileNumbers.get(position));
			}
		});
	}

	private void activate(String phoneNumber) {
		Prefs.setLoginPhoneNumber(phoneNumber);
		showProgressDialog();
		GVTLoginHandler.getInstance().runActivateUser();
	}

	public void onActivateResult(ResultState state, int errorCode) {
		if (state == ResultState.FAILURE) {
			failed(R.string.signup_error_msg, errorCode);
			return;
		}
		GVTLoginHandler.getInstance().runUpdateUserData();
	}

	public void onUpdateUserDataResult(ResultState state, int errorCode) {
		// The user data is extra information: the login goes on without it.
		GVTLoginHandler.getInstance().runGetClrw();
	}

	public void onGetClrwResult(ResultState state, int errorCode, LoginResult loginResult) {
		if (state == ResultState.SUCCESS)
			return; // the handler goes on to the number rules and the push token
		hideProgressDialog();
		// A failure without a version result is a connection error. With one, the update is
		// offered.
		if (loginResult == null) {
			failed(R.string.connection_error_message, errorCode);
			return;
		}
		final boolean critical = loginResult == LoginResult.CRITICAL_UPDATE_VERSION;
		DialogInterface.OnClickListener download = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UpdateManager.getInstance().getUpdateVersionLink())));
				finish();
			}
		};
		DialogInterface.OnClickListener later = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Choosing later stops the message from being shown again, and the login skips
				// straight to the push token.
				Prefs.setDisplayUpdateVersionMsg(false);
				showProgressDialog();
				GVTLoginHandler.getInstance().runUpdatePushToken();
			}
		};
		// A critical update has no later button. Downloading opens the link and closes this
		// screen, which ends the login.
		GUIUtils.createAlertDialog(this, getString(R.string.popup_update_title),
				getString(critical ? R.string.critical_update_msg : R.string.popup_update_msg), critical ? null : later,
				critical ? null : getString(R.string.popup_update_cancel), download, getString(R.string.popup_update_ok),
				android.R.drawable.ic_dialog_info);
	}

	public void onGetNumberManipulationResourcesResult(ResultState state, int errorCode) {
	}

	public void onUpdatePushTokenResult(ResultState state, int errorCode, boolean registered) {
		// Without the push token calls still arrive while the application is open.
		hideProgressDialog();
		// Remember me is set only once every step has run. The state and the registered flag do
		// not stop the login.
		Prefs.setRememberMe(true);
		LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
		LoginManager.initClrwSettings();
		Intent main = new Intent(this, PicoUtils.getMainGuiClass());
		// The extras are passed on, such as the tab or chat notification extras the main screen
		// reads.
		if (getIntent().getExtras() != null)
			main.putExtras(getIntent().getExtras());
		startActivity(main);
		finish();
	}
}
