package com.oblezo.android.pico.preferences;

/**
 * Enumerated values kept in the preferences.
 */
public class PrefsEnum {

	/**
	 * Only ENABLED_BY_USER lets OutCallReceiver be enabled. NOT_SET counts as off.
	 */
	public enum CallInterceptionState {
		NOT_SET, ENABLED_BY_USER, DISABLED_BY_USER
	}
}
