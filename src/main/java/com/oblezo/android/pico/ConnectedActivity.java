package com.oblezo.android.pico;

/**
 * The call in progress with the "RemoteUID" extra (from the call notification).
 */
public class ConnectedActivity extends CallingActivity {

	@Override
	protected void showCall() {
		// Same screen as CallingActivity; only the state text and the extra read differ.
		showCall(getString(R.string.call_state_connected), getIntent().getStringExtra("RemoteUID"));
	}
}
