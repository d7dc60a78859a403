package com.oblezo.android.pico;

import android.os.Bundle;

/**
 * A message shown over whatever is in front, chosen by the "popup_option" extra.
 */
public class PopUpActivity extends BasePicoActivity {

	public enum PopupType {
		DIALOG_LANGUAGE_CHANGE
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing or unknown option closes the screen at once without showing anything.
		PopupType type = (PopupType) getIntent().getSerializableExtra("popup_option");
		if (type == PopupType.DIALOG_LANGUAGE_CHANGE) {
			InfoActivity.showText(this, getString(R.string.language_change_error_title), getString(R.string.language_change_error_msg));
		} else {
			finish();
		}
	}
}
