/*
 * Typed access to a second private SharedPreferences file whose keys are the names of PF and PEF
 * constants. Lists are kept as JSON array strings and enums as constant names, resolved by class
 * name when read. Every write commits at once, and clear empties only this file.
 */
package com.oblezo.android.pico.preferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import android.content.Context;
import android.content.SharedPreferences;

import com.oblezo.android.infra.AndroidAdapter;

/**
 * Settings by key: booleans (default false), strings (default null), ints (default -1), string
 * lists (default empty) and enums (stored by name, default per key).
 */
public class Prefs2 {

	private static final String PREFS_NAME = "pico_prefs2";

	/**
	 * Each constant's name is its stored key, so renaming a constant loses its stored value.
	 */
	public enum PF {
		AVAILABLE_LANGUAGES, BILLING_LAST_SIP_MESSAGE, CMMS_LOGGED_IN, FACEBOOK_TOKEN, GVT_USER_DATA_EMAIL,
		GVT_USER_DATA_PHONENUMBER, HOME_AND_GO_ENABLED, HOME_COUNTRY_MCC, LAST_LANGUAGE_FILE, LAST_LANGUAGE_LOCAL,
		LOCAL_CONNECTION_POLICY, NUMBER_MANIPULATION_INIT, NUMBER_MANIPULATION_SELECTED, NUMBER_MANIPULATION_VISIBLE,
		PALTEL_ALLOW_ADDRESSBOOK, PALTEL_PUSH_TOKEN, PALTEL_SIGNUP_SCREEN, PALTEL_VALIDATE_DOMAIN,
		PALTEL_VALIDATE_LANDLINE, PALTEL_VALIDATE_MOBILE, PALTEL_VALIDATE_PASSKEY, PEERLESS_NLP,
		PELEPHONE_IN_DIALPAD_BUTTON_ENABLED, PELEPHONE_IN_ENABLED, PELEPHONE_USERNAME, PUSH_CALL_IN_FOREGROUND,
		STUN_ENABLED, UPC_DOMAIN, UPC_T_AND_C, USER_CHOSEN_LANGUAGE, XMPP_DOMAIN, XMPP_LOCAL_USERNAME
	}

	/** Enum settings: the enum class (by name, so the screens holding it load only when read) and its default. */
	public enum PEF {
		/**
		 * Binary class names, with $ before a nested enum, as Class.forName needs them.
		 */
		SBB_LOGIN_STATE("com.oblezo.android.pico.login.sbb.SBBLoginActivity$SBBLoginState", "SPLASH"),
		STUN_SETTING("com.oblezo.android.pico.data.Enums$UserControlled", "DISABLED"),
		VIDEO_SETTING("com.oblezo.android.pico.data.Enums$UserControlled", "DISABLED"),
		VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN("com.oblezo.android.pico.data.Enums$BooleanExtended", "NOT_INITIALIZE");

		private final String enumClass;
		private final String defaultValue;

		PEF(String enumClass, String defaultValue) {
			this.enumClass = enumClass;
			this.defaultValue = defaultValue;
		}
	}

	private static SharedPreferences prefs() {
		return AndroidAdapter.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean getBoolean(PF key) {
		return prefs().getBoolean(key.name(), false);
	}

	public static void setBoolean(PF key, boolean value) {
		prefs().edit().putBoolean(key.name(), value).commit();
	}

	public static String getString(PF key) {
		return prefs().getString(key.name(), null);
	}

	public static void setString(PF key, String value) {
		prefs().edit().putString(key.name(), value).commit();
	}

	public static int getInt(PF key) {
		return prefs().getInt(key.name(), -1);
	}

	public static void setInt(PF key, int value) {
		prefs().edit().putInt(key.name(), value).commit();
	}

	public static List<String> getStringList(PF key) {
		List<String> list = new ArrayList<String>();
		// For example, a stored ["a","b"] gives a list of "a" and "b", and nothing stored gives an
		// empty list.
		String stored = prefs().getString(key.name(), null);
		if (stored != null) {
			try {
				JSONArray array = new JSONArray(stored);
				for (int i = 0; i < array.length(); i++)
					list.add(array.getString(i));
			} catch (JSONException e) {
				// an unreadable list counts as empty
			}
		}
		return list;
	}

	public static void setStringList(PF key, List<String> list) {
		// A null list stores null, which SharedPreferences treats as removing the key, so the next
		// read gives an empty list.
		prefs().edit().putString(key.name(), list == null ? null : new JSONArray(list).toString()).commit();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Enum<?> getEnum(PEF key) {
		// The default is a constant name, for example "SPLASH" for SBB_LOGIN_STATE when nothing is
		// stored.
		String name = prefs().getString(key.name(), key.defaultValue);
		try {
			// A stored name missing from the enum makes valueOf throw IllegalArgumentException,
			// and a missing class is rethrown unchecked.
			return Enum.valueOf((Class<Enum>) Class.forName(key.enumClass), name);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void setEnum(PEF key, Enum<?> value) {
		// Null removes the key, so the next getEnum returns the default.
		prefs().edit().putString(key.name(), value == null ? null : value.name()).commit();
	}

	public static void clear() {
		// Only this file is emptied; the values in Prefs' file stay.
		prefs().edit().clear().commit();
	}
}
