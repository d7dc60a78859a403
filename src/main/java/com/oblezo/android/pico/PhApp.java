package com.oblezo.android.pico;

import android.app.Application;

import com.oblezo.android.infra.AndroidAdapter;

/**
 * The application: sets up what the rest of the program reaches statically.
 */
public class PhApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AndroidAdapter.setContext(getApplicationContext());
	}
}
