package com.oblezo.android.infra;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the device awake during an active call.
 */
public class LockManager {

	private static PowerManager.WakeLock activeCallLock;

	/**
	 * @param screen keep the screen on too, not only the CPU
	 */
	@SuppressWarnings("deprecation")
	public static synchronized void acquireActiveCallLockEx(boolean screen) {
		// Already held: return, so repeated calls keep one lock and one release frees it.
		if (activeCallLock != null && activeCallLock.isHeld())
			return;
		PowerManager pm = (PowerManager) AndroidAdapter.getContext().getSystemService(Context.POWER_SERVICE);
		int level = screen ? PowerManager.SCREEN_DIM_WAKE_LOCK : PowerManager.PARTIAL_WAKE_LOCK;
		activeCallLock = pm.newWakeLock(level, "pico:activeCall");
		activeCallLock.acquire();
	}

	public static synchronized void releaseActiveCallLockEx() {
		if (activeCallLock != null && activeCallLock.isHeld())
			activeCallLock.release();
		// Cleared after release, so a second release call does nothing.
		activeCallLock = null;
	}
}
