package com.oblezo.mvutil;

import java.util.Date;
import java.util.Locale;

import android.content.Context;
import android.text.format.DateFormat;

/**
 * Small helpers about the device's language and time format.
 */
public class GeneralUtils {

	/** True when the device language is Hebrew (old code "iw" or "he"). */
	public static boolean isIsraelLocalLanguage() {
		// Both the older and the current ISO code for Hebrew are checked, since Java may report
		// either.
		String language = Locale.getDefault().getLanguage();
		return "iw".equals(language) || "he".equals(language);
	}

	/** The time of day in the device's 12/24-hour format. */
	public static String getFormatedTime(Context context, Date date) {
		// Follows the 12/24-hour setting seen through the given context.
		return DateFormat.getTimeFormat(context).format(date);
	}
}
