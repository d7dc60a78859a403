package com.oblezo.android.pico.cms;

import java.util.Timer;
import java.util.TimerTask;

import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.manager.CmsWrapper;

/**
 * The CMS keep-alive (singleton, as cmms.CmmsKeepAlive for the CMMS): every period it logs in to
 * the CMS again (combinedLogin) and hands the result, or the failure reason, to its callback.
 */
public class CmsKeepAlive {

	private static final String TAG = "CmsKeepAlive";
	private static CmsKeepAlive instance;
	private Timer keepAliveTimer;
	private int keepAlivePeriod;
	private KeepAliveResult keepAliveResult;

	/**
	 * @param pKeepAlivePeriod the period from the login result (kasi), in seconds
	 */
	public CmsKeepAlive(int pKeepAlivePeriod, KeepAliveResult pKeepAliveResult) {
		// Only the first object built becomes the singleton. Later constructions overwrite its
		// period and callback instead of replacing it, so getInstance always returns the first
		// one.
		if (instance == null)
			instance = this;
		instance.keepAlivePeriod = pKeepAlivePeriod;
		instance.keepAliveResult = pKeepAliveResult;
	}

	public static synchronized CmsKeepAlive getInstance() {
		return instance;
	}

	public void stopTimer() {
		if (keepAliveTimer != null) {
			keepAliveTimer.cancel();
			keepAliveTimer.purge();
			keepAliveTimer = null;
		}
	}

	public void startTimer() {
		// Seconds to milliseconds in long arithmetic, so 30 gives 30000. A period of zero or less
		// starts no timer.
		long period = keepAlivePeriod * 1000L;
		// A running timer is left alone, so a new period takes effect only after stopTimer.
		if (keepAliveTimer == null && period > 0) {
			keepAliveTimer = new Timer();
			keepAliveTimer.schedule(new TimerTask() {
				public void run() {
					try {
						// When a local connection policy is on and the current connection fails
						// it, this round is skipped.
						if (!ConnectionManager.isLocalConnectionPolicyEnabled()
								|| ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy())) {
							BCombinedLoginResultWrapper clrw = CmsWrapper.combinedLogin();
							// Without a login result, the reason is taken from the CMS wrapper's
							// last error.
							OperationFailureReasons reason = clrw != null ? clrw.getFr()
									: CmsWrapper.getLastErrorFromCMS().getFailureReason();
							keepAliveResult.onKeepAliveResult(clrw, reason);
						}
					} catch (Exception e) {
						Log.e(TAG, "keep alive error", e);
					}
				}
			}, period, period);
		}
	}

	public interface KeepAliveResult {
		/**
		 * @param clrw the new login result, null when the CMS refused or did not answer
		 * @param reason why it failed, NONE on success
		 */
		void onKeepAliveResult(BCombinedLoginResultWrapper clrw, OperationFailureReasons reason);
	}
}
