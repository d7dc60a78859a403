package com.oblezo.android.pico.pelephone;

import com.ixlator.android.cmmsclient.api.CmmsApiGetPopupResponse;

/**
 * A Pelephone screen: the results of PelephoneLoginHandler's calls.
 */
public interface PelephoneLoginGuiListener {

	/**
	 * On FAILURE, errorCode holds the server's code when it refused, else 0.
	 */
	enum PelephoneResultState {
		SUCCESS, FAILURE
	}

	void onGetPopupResult(CmmsApiGetPopupResponse response, int errorCode);

	void onSignPopupResult(PelephoneResultState state, int errorCode);

	void onUpdateClientStatusResult(PelephoneResultState state, int errorCode);

	/**
	 * @param status the client status on the server (1 IN on, 2 off), -1 when it could not be read
	 */
	void onGetClientStatusResult(int status, int errorCode);
}
