package com.oblezo.android.pico;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.oblezo.android.engine.MVPhoneCommands;

/**
 * An outgoing call to the "phone_number" extra while it rings; hang up ends it.
 */
public class CallingActivity extends BasePicoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showCall();
	}

	protected void showCall() {
		showCall(getString(R.string.call_state_calling), getIntent().getStringExtra("phone_number"));
	}

	/** Shows the call screen with its state and the other party; hang-up ends every call. */
	protected void showCall(String state, String number) {
		// Sets the layout itself, so showCall() overrides only choose the texts.
		setContentView(R.layout.call_screen);
		((TextView) findViewById(R.id.call_state_tv)).setText(state);
		((TextView) findViewById(R.id.call_number_tv)).setText(number);
		findViewById(R.id.call_hangup_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Ends every call, not only this one, then closes the screen.
				MVPhoneCommands.hangupAll();
				finish();
			}
		});
	}
}
