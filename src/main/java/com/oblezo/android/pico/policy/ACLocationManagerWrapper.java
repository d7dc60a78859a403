/*
 * Keeps one location listener on the network provider. Each time a location arrives or a provider
 * is turned on or off, it asks ConnectionManager for the current VoIP policy result and hands that
 * one result to every registered callback. Callbacks are held statically, so they can register
 * before startLocationUpdates runs and stay registered until removed.
 */
package com.oblezo.android.pico.policy;

import java.util.concurrent.CopyOnWriteArrayList;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.mvutil.Log;

/**
 * Follows the device's location service and tells the screens when the VoIP policy result may
 * have changed (the location service switched on or off, or the device moved).
 */
public class ACLocationManagerWrapper implements LocationListener {

	private static final String TAG = "ACLocationManagerWrapper";

	public interface VoipPolicyChangedCallback {
		void policyChanged(ConnectionManager.VoipPolicyResult policyResult);
	}

	/**
	 * A copy-on-write list lets a callback register or unregister itself while
	 * policyMayHaveChanged is iterating. addIfAbsent keeps the same callback from being called
	 * twice.
	 */
	private static final CopyOnWriteArrayList<VoipPolicyChangedCallback> callbacks = new CopyOnWriteArrayList<VoipPolicyChangedCallback>();
	private static ACLocationManagerWrapper instance;
	private boolean started = false;

	public static synchronized ACLocationManagerWrapper getInstance() {
		if (instance == null)
			instance = new ACLocationManagerWrapper();
		return instance;
	}

	public static void registerVoipPolicyChangedCallback(VoipPolicyChangedCallback cb) {
		callbacks.addIfAbsent(cb);
	}

	public static void unregisterVoipPolicyChangedCallback(VoipPolicyChangedCallback cb) {
		callbacks.remove(cb);
	}

	private static LocationManager locationManager() {
		return (LocationManager) AndroidAdapter.getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public static boolean isLocationServiceEnabled() {
		LocationManager lm = locationManager();
		// Either provider being on counts as enabled.
		return lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public synchronized void startLocationUpdates() {
		if (started)
			return;
		try {
			// Updates come at most every 60000 ms (one minute) and after at least 100 m of
			// movement. They are delivered on the main looper, so the callbacks run on the UI
			// thread.
			locationManager().requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, this,
					Looper.getMainLooper());
			// Set only after the request succeeds, so a failed request is tried again on the next
			// call.
			started = true;
		} catch (RuntimeException e) {
			// no permission or no such provider: the policy is then checked without updates
			Log.e(TAG, "no location updates", e);
		}
	}

	private void policyMayHaveChanged() {
		// Checked once per event, so all callbacks see the same result.
		ConnectionManager.VoipPolicyResult result = ConnectionManager.checkVoipPolicy();
		for (VoipPolicyChangedCallback cb : callbacks)
			cb.policyChanged(result);
	}

	@Override
	public void onLocationChanged(Location location) {
		policyMayHaveChanged();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		policyMayHaveChanged();
	}

	@Override
	public void onProviderDisabled(String provider) {
		policyMayHaveChanged();
	}
}
