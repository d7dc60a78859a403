package com.oblezo.android.pico.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * What the GCM intent service hands on: registration, messages and errors.
 */
public interface GCMListener {

	void onRegistered(Context context, String regId);

	void onUnregistered(Context context, String regId);

	void onMessage(Context context, Intent intent);

	void onDeletedMessages(Context context, int total);

	void onError(Context context, String errorId);

	/**
	 * As in GCMBaseIntentService, returning true has the operation retried.
	 */
	boolean onRecoverableError(Context context, String errorId);
}
