package com.oblezo.android.pico.login;

import com.oblezo.android.pico.BaseActivity;

/**
 * The GVT login screen.
 */
public class UPCLoginActivity extends BaseActivity {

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
			return FAILURE;
		}
	}
}
