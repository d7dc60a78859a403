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
 * The launcher: shows the splash screen, then goes on to the login of the brand (the
 * login_branding_type resource), or, for a brand without a CMMS login screen, to the main screen
 * when a remembered login is stored (its configuration is applied, the phone registers). Peerless
 * logs in silently by the device's IMEI.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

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
		// A CMMS brand's login screen logs a remembered user in again itself (through the server,
		// which may have signed the client off, or offline up to the server's limit).
		BCombinedLoginResultWrapper clrw = Prefs.getRememberMe() && !BaseCmmsLoginActivity.class.isAssignableFrom(login)
				? new OfflineMode(null).readClrw() : null;
		if (clrw != null) {
			LoginManager.setClrw(clrw);
			// the CMS client, as the login leaves it (the settings' reset uses it)
			LoginManager.initCmsWrapper();
			LoginManager.setAppState(LoginManager.AppLoginState.ACTIVE);
			LoginManager.initClrwSettings();
			Intent main = new Intent(this, PicoUtils.getMainGuiClass());
			if (getIntent().getExtras() != null)
				main.putExtras(getIntent().getExtras());
			startActivity(main);
			finish();
			return;
		}

		Intent next = new Intent(this, login);
		if (getIntent().getExtras() != null)
			next.putExtras(getIntent().getExtras());
		startActivity(next);
		finish();
	}
}
