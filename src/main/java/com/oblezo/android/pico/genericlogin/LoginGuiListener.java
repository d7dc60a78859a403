package com.oblezo.android.pico.genericlogin;

/**
 * A login screen that a login handler reports to (on the UI thread).
 */
public interface LoginGuiListener {

	/**
	 * The outcome of one login step, reported together with an error code.
	 */
	enum ResultState {
		SUCCESS, FAILURE
	}
}
