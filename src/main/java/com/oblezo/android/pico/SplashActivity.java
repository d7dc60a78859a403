package com.oblezo.android.pico;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.oblezo.android.pico.data.OfflineMode;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.login.sbb.SBBLoginActivity;
import com.oblezo.android.pico.peerless.PeerlessLoginHandler;
import com.oblezo.android.pico.pelephone.PelephoneLoginActivity;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

/**
 * The launcher: shows the splash screen, then goes on to the main screen when a remembered login
 * is stored (its configuration is applied, the phone registers), or else to the login of the
 * brand (the login_branding_type resource). Peerless logs in silently by the device's IMEI.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		BCombinedLoginResultWrapper clrw = Prefs.getRememberMe() ? new OfflineMode(null).readClrw() : null;
		if (clrw != null) {
			LoginManager.setClrw(clrw);
			LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
			LoginManager.initClrwSettings();
			Intent main = new Intent(this, PicoUtils.getMainGuiClass());
			if (getIntent().getExtras() != null)
				main.putExtras(getIntent().getExtras());
			startActivity(main);
			finish();
			return;
		}

		Class<?> login;
		switch (LoginClassification.getLoginBrandingType()) {
		case SBB_CLIENT:
			login = SBBLoginActivity.class;
			break;
		case PELEPHONE_CLIENT:
			login = PelephoneLoginActivity.class;
			break;
		case PEERLESS_CLIENT:
			// the splash stays until the silent login opens the main screen
			BaseCmmsLoginActivity.initCMMS(this, true);
			PeerlessLoginHandler.getInstance().runSilentLogin(PicoUtils.getIMEI(this));
			return;
		default:
			login = UPCLoginActivity.class;
			break;
		}
		startActivity(new Intent(this, login));
		finish();
	}
}
