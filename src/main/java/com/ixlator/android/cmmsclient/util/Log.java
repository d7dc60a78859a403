package com.ixlator.android.cmmsclient.util;

/**
 * The CMMS client's logger: the android.util.Log calls it makes.
 */
public class Log {

	public static void d(String tag, String msg) {
		// String.valueOf logs a null message as the text "null".
		android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable t) {
		android.util.Log.e(tag, String.valueOf(msg), t);
	}
}
