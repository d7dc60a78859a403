package com.oblezo.android.pico.cmms;

import android.content.Context;
import android.net.ConnectivityManager;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.KeepAliveResponse;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.intentservice.ConnectivityService;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.Timer;
import java.util.TimerTask;

//singleton
public class CmmsKeepAlive {

	private static final String TAG = "CmmsKeepAlive";
	private Timer keepAliveTimer;
	private int cmmsKeepAliveResubmitInterval = 5; //keep alive resubmit interval (sec).
	private static CmmsKeepAlive instance;
	private int keepAlivePeriod;
	private KeepAliveResult keepAliveResult;

	/**
	 * @param pKeepAlivePeriod - keep Alive period received from configuration
	 * @returns none
	 * @description constructor
	 */
	public CmmsKeepAlive(int pKeepAlivePeriod, KeepAliveResult pKeepAliveResult) {
		// Only the first constructed object becomes the singleton; later constructions overwrite
		// its period and callback, not their own fields.
		if(instance == null) {
			instance = this;
		}
		
		instance.keepAlivePeriod = pKeepAlivePeriod;
		instance.keepAliveResult = pKeepAliveResult;
	}

	/**
	 * Leaves period 0 and callback null, so startTimer on this object will fail.
	 */
	public CmmsKeepAlive() {}

	/**
	 * @param void
	 * @returns Mvpkeep alive instance
	 * @description get keep alive instance
	 */
	public static synchronized CmmsKeepAlive getInstance() {
		return instance;
	}
	
	/**
	 * @returns boolean - true if keep alive is running, false otherwise
	 * @description Are Keep Alive messages running (sending)
	 */
	public boolean iskeepAliveActive() {
		return (keepAliveTimer != null);
	}

	/**
	 * @return none
	 * @description stopping keep alive updates
	 */
	public void stopTimer()	{
		if(null != keepAliveTimer) {
			keepAliveTimer.cancel();
			keepAliveTimer.purge();
			keepAliveTimer = null;
		}
	}

	/**
	 * @return none
	 * @description start keep alive updates
	 */
	public void startTimer() {
		// Period is taken in minutes; 5 gives 5 * 60 * 1000 = 300000 ms, used as both first delay
		// and repeat period. The product is int arithmetic before widening, so very large periods
		// overflow. A zero or negative period makes Timer.schedule throw.
		long connectionTimerPeriodMs = keepAlivePeriod * 60 * 1000; //(from minutes to mili-seconds)

		// A second start while running is ignored; the period is only read when the timer is
		// created.
		if(keepAliveTimer == null) {
			keepAliveTimer = new Timer();

			keepAliveTimer.schedule(new TimerTask() {
				public void run() {
					try {
						//check autoconnect
						if(!ConnectionManager.isLocalConnectionPolicyEnabled() || ConnectionManager.checkLocalConnectionPolicy(Prefs.getLocalConnectionPolicy())) {
							ConnectivityManager connectivityManager = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
							//check wifi/mobile network and mobile auto connect
							if(ConnectivityService.checkConnectionPolicy(connectivityManager)) {
								KeepAliveResponse actualCmsKeepAlive = CmmsApi.checkKeepAlive();
								if(actualCmsKeepAlive == null) {
									try {
										// A server value of -1 keeps the previous interval (5
										// seconds at first); any other value replaces it and
										// persists for later runs.
										cmmsKeepAliveResubmitInterval = CmsAttributeWrapper.getInstance().getCmsKeepAliveResubmitInterval() == -1 ? cmmsKeepAliveResubmitInterval : CmsAttributeWrapper.getInstance().getCmsKeepAliveResubmitInterval();
										Thread.sleep(cmmsKeepAliveResubmitInterval*1000);	// Sleep for a short period of cmmsKeepAliveResubmitInterval
									} catch (Exception e)  {
										e.printStackTrace();
										Log.e(TAG, "startTimer run error: " + e);
									}
									//retry once after the sleep
									actualCmsKeepAlive = CmmsApi.checkKeepAlive();
								}
								// The response may still be null after the retry, and is passed on
								// as is.
								keepAliveResult.onKeepAliveResult(actualCmsKeepAlive);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}			
			}, connectionTimerPeriodMs, connectionTimerPeriodMs);
		}		
	}
	
	public interface KeepAliveResult {
		void onKeepAliveResult(KeepAliveResponse response);
	}

}
