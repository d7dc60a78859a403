package com.oblezo.android.pico;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.oblezo.android.pico.gcm.GCMWrapper;
import com.oblezo.android.pico.genericlogin.LoginClassification;
import com.oblezo.android.pico.login.BaseCmmsLoginActivity;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.android.pico.login.sbb.SBBLoginActivity;
import com.oblezo.android.pico.peerless.PeerlessLoginHandler;
import com.oblezo.android.pico.pelephone.PelephoneLoginActivity;

/**
 * The launcher: shows the splash screen, then goes on to the login of the brand (the
 * login_branding_type resource), which logs a remembered user in again and opens the main screen.
 * Peerless logs in silently by the device's IMEI.
 */
public class SplashActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		Class<?> login;
		// Any branding other than the three handled here uses the default login.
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
			GCMWrapper.getInstance().initGCM(getString(R.string.c2dm_sender_id));
			// The silent login is keyed by the IMEI, which is null without the phone permission.
			PeerlessLoginHandler.getInstance().runSilentLogin(PicoUtils.getIMEI(this));
			return;
		default:
			login = UPCLoginActivity.class;
			break;
		}
		Intent next = new Intent(this, login);
		// Extras the launcher received are passed on to the login screen.
		if (getIntent().getExtras() != null)
			next.putExtras(getIntent().getExtras());
		startActivity(next);
		// Finished so that going back from the login does not return to the splash.
		finish();
	}
}
