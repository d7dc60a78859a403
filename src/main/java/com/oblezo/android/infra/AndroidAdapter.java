package com.oblezo.android.infra;

import android.content.Context;

/**
 * Hands the application context to code that has none of its own.
 */
public class AndroidAdapter {

	private static Context context;

	public static void setContext(Context ctx) {
		context = ctx;
	}

	/**
	 * Null until setContext runs; LockManager and CodecUtils use it without a check.
	 */
	public static Context getContext() {
		return context;
	}
}
