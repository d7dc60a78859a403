package com.oblezo.android.pico;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.oblezo.android.pico.genericlogin.LoginClassification;

/**
 * The dial pad: a number ("RemoteUID" extra) and the call button; the "StartCall" extra calls at
 * once (a call handed over from the phone's dialer).
 */
public class DialPadActivity extends BasePicoActivity {

	private EditText numberEt;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dial_pad);
		// the IN toggle of the Pelephone brand in the title bar
		displayPelephoneINCheckbox(LoginClassification.getLoginBrandingType() == LoginClassification.LoginBrandingType.PELEPHONE_CLIENT);
		numberEt = (EditText) findViewById(R.id.dialpad_number_et);
		findViewById(R.id.dialpad_call_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				call(numberEt.getText().toString().trim());
			}
		});
		// Also run from onNewIntent, so an already open pad takes a new number and StartCall too.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		String number = intent.getStringExtra("RemoteUID");
		if (number != null)
			numberEt.setText(number);
		// StartCall without a RemoteUID does nothing; with one, the untrimmed extra is dialed.
		if (number != null && intent.getBooleanExtra("StartCall", false))
			call(number);
	}

	private void call(String number) {
		// Empty numbers are ignored, so the pad never starts a call with no number.
		if (number.length() > 0)
			startActivity(new Intent(this, CallingActivity.class).putExtra("phone_number", number));
	}
}
