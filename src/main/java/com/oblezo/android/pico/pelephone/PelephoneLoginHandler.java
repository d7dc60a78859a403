package com.oblezo.android.pico.pelephone;

import android.os.AsyncTask;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.pico.pelephone.PelephoneLoginGuiListener.PelephoneResultState;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.mvutil.Log;

/**
 * The Pelephone "IN" client status on the CMMS server (1 on, 2 off, 6 off for lack of a push
 * token). Results reach the listener on the UI thread.
 */
public class PelephoneLoginHandler {

	private static final String TAG = "PelephoneLoginHandler";
	private static PelephoneLoginHandler instance;
	/**
	 * Volatile because it is set from the screens and read as each result arrives. A null listener
	 * drops the results.
	 */
	private volatile PelephoneLoginGuiListener listener;

	public static synchronized PelephoneLoginHandler getInstance() {
		if (instance == null)
			instance = new PelephoneLoginHandler();
		return instance;
	}

	public void setLoginGuiListener(PelephoneLoginGuiListener listener) {
		this.listener = listener;
	}

	/** On success the IN state is stored (Prefs2 PELEPHONE_IN_ENABLED) before the listener hears. */
	public void runGetClientStatus(final String user) {
		new AsyncTask<Void, Void, Integer>() {
			// Stays 0 unless a JsonManagerException carried the server's code.
			private int errorCode = 0;

			@Override
			protected Integer doInBackground(Void... params) {
				try {
					int status = CmmsApi.getClientStatus(user);
					// Any status but 1 stores IN as off, including 2 and 6.
					Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED, status == 1);
					return status;
				} catch (JsonManagerException e) {
					Log.e(TAG, "getClientStatus", e);
					errorCode = e.getErrorCode();
					// -1 tells the listener the status is unknown; the stored IN state is then
					// left as it was.
					return -1;
				}
			}

			@Override
			protected void onPostExecute(Integer status) {
				// The listener set at delivery time hears, not the one set when the call started.
				if (listener != null)
					listener.onGetClientStatusResult(status, errorCode);
			}
		}.execute();
	}

	/** On success the IN state is stored (Prefs2 PELEPHONE_IN_ENABLED) before the listener hears. */
	public void runUpdateClientStatus(final String user, final int status) {
		new AsyncTask<Void, Void, Boolean>() {
			private int errorCode = 0;

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					boolean ok = CmmsApi.updateClientStatus(user, status);
					// A refusal without an exception keeps the stored state and reports FAILURE
					// with errorCode 0.
					if (ok)
						Prefs2.setBoolean(Prefs2.PF.PELEPHONE_IN_ENABLED, status == 1);
					return ok;
				} catch (JsonManagerException e) {
					Log.e(TAG, "updateClientStatus", e);
					errorCode = e.getErrorCode();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				if (listener != null)
					listener.onUpdateClientStatusResult(ok ? PelephoneResultState.SUCCESS : PelephoneResultState.FAILURE,
							errorCode);
			}
		}.execute();
	}
}
