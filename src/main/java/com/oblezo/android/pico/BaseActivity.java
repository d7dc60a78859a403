package com.oblezo.android.pico;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * The base of the program's screens: keeps the screens that are alive, so that all of them can be
 * closed at once.
 */
public class BaseActivity extends Activity {

	private static final List<Activity> liveActivities = new ArrayList<Activity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		synchronized (liveActivities) {
			// Registered here and removed in onDestroy, so a screen counts as alive between the
			// two.
			liveActivities.add(this);
		}
	}

	@Override
	protected void onDestroy() {
		synchronized (liveActivities) {
			liveActivities.remove(this);
		}
		super.onDestroy();
	}

	/** Finishes every screen that is alive. */
	public static void killAllActivities() {
		List<Activity> activities;
		synchronized (liveActivities) {
			// Copied under the lock and finished outside it, so onDestroy's removal cannot disturb
			// the loop.
			activities = new ArrayList<Activity>(liveActivities);
		}
		for (Activity activity : activities) {
			if (!activity.isFinishing())
				activity.finish();
		}
	}
}
