/*
 * Receives the push messaging callbacks and forwards each one, with the same arguments, to the
 * single GCMWrapper instance. That wrapper does all the handling, and no method here keeps state
 * of its own.
 */
package com.oblezo.android.pico;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.oblezo.android.pico.gcm.GCMWrapper;

/**
 * The GCM intent service (GCM starts "<package>.GCMIntentService"): hands everything to
 * GCMWrapper.
 */
public class GCMIntentService extends GCMBaseIntentService {

	@Override
	protected void onRegistered(Context context, String regId) {
		GCMWrapper.getInstance().onRegistered(context, regId);
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		GCMWrapper.getInstance().onUnregistered(context, regId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		GCMWrapper.getInstance().onMessage(context, intent);
	}

	@Override
	protected void onDeletedMessages(Context context, int total) {
		GCMWrapper.getInstance().onDeletedMessages(context, total);
	}

	@Override
	protected void onError(Context context, String errorId) {
		GCMWrapper.getInstance().onError(context, errorId);
	}

	/**
	 * The wrapper's answer is returned unchanged, so it decides whether the base service retries
	 * after this error.
	 */
	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		return GCMWrapper.getInstance().onRecoverableError(context, errorId);
	}
}
