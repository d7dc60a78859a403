package com.oblezo.android.infra.intentservice;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under a partial wake lock taken by the sender, so the device
 * does not sleep between a broadcast and the work it starts.
 */
public abstract class WakefulIntentService extends IntentService {

	/**
	 * One reference-counted lock shared by all subclasses: each sendWakefulWork adds a count, each
	 * finished intent removes one.
	 */
	private static PowerManager.WakeLock lock;

	public WakefulIntentService(String name) {
		super(name);
	}

	/** The work, run on the service's worker thread. */
	public abstract void doWakefulWork(Intent intent);

	private static synchronized PowerManager.WakeLock getLock(Context context) {
		if (lock == null) {
			PowerManager pm = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
			lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pico:wakefulWork");
			lock.setReferenceCounted(true);
		}
		return lock;
	}

	public static void sendWakefulWork(Context context, Class<?> service) {
		// Acquired before startService, so the device stays awake until onHandleIntent runs.
		getLock(context).acquire();
		context.startService(new Intent(context, service));
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		try {
			doWakefulWork(intent);
		} finally {
			// In finally, so a throwing doWakefulWork still gives back its count.
			PowerManager.WakeLock wakeLock = getLock(this);
			if (wakeLock.isHeld())
				wakeLock.release();
		}
	}
}
