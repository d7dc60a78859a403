package com.oblezo.android.pico.gcm.MissedCall;

import android.content.Context;

import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.keypad.CallsTable;

/**
 * Missed calls announced by push: records them in the call log (calls from one number closer
 * together than the CMS gap are one call) and shows the missed-call notification.
 */
public class MissedCalls {

	private static String phoneNumber;
	private static int minGapMSec = 0;
	private static String lastFrom;

	/**
	 * @param sipUserName the client's own number
	 * @param gapInMSec the minimum time between two missed calls from one number
	 */
	public static synchronized void initMissedCallParams(Context context, String sipUserName, int gapInMSec) {
		phoneNumber = sipUserName;
		// A negative gap counts as zero, and then every call is recorded.
		minGapMSec = Math.max(0, gapInMSec);
	}

	/** Records a missed call from the number (unless one was recorded within the gap). */
	public static synchronized void addMissedCall(String from, long time) {
		CallsTable table = CallsTable.getInstance();
		long last = table.getLastCallTime(from, CallsTable.MISSED_TYPE);
		// The gap is measured from the last recorded call. With 60000 ms, calls at 0 and 30000 ms
		// are one missed call.
		if (last == 0 || time - last >= minGapMSec)
			table.addCall(from, CallsTable.MISSED_TYPE, time);
		// Kept even when the call was not recorded, so the notification names the latest caller.
		lastFrom = from;
	}

	/** Shows the unseen missed calls of the call log in the notification bar. */
	public static void startSyncMissedCalls(Context context) {
		final String from;
		// Read under the class lock that addMissedCall writes it under.
		synchronized (MissedCalls.class) {
			from = lastFrom;
		}
		if (CallsTable.getInstance().getMissedCallsCount() > 0)
			NotificationUtils.getInstance().addNotificationMissedCall(from == null ? "" : from);
	}
}
