/*
 * Callbacks that the SBB login screen implements, one for each SBBLoginHandler step. Each is
 * called on the UI thread after the step's background work, with SUCCESS or FAILURE and, where the
 * signature has one, the server's error code (0 when the server gave none).
 */
package com.oblezo.android.pico.login.sbb;

import java.util.List;

import com.ixlator.android.cmmsclient.data.DomainListObject;
import com.oblezo.android.pico.genericlogin.LoginGuiListener;

/**
 * The SBB login screen: the results of SBBLoginHandler's steps.
 */
public interface SBBLoginGuiListener extends LoginGuiListener {

	void onGetDomainList(ResultState resultState, List<DomainListObject> domainListData);

	void onRetrieveClientLanguagesResult(ResultState resultState);

	void onGetClientLanguageResourcesResult(ResultState resultState);

	/**
	 * When no validation reply arrived, alreadyInstalled is false and extra is null; otherwise
	 * extra carries the validation request id.
	 */
	void onValidateResult(ResultState resultState, int errorCode, boolean alreadyInstalled, String extra);

	void onReSendResult(ResultState resultState, int errorCode);

	void onSignupResult(String phoneNumber, ResultState resultState, int errorCode);

	void onAddressBookRecordsResult(ResultState resultState, int errorCode);

	void onLoginResult(ResultState resultState, int errorCode);

	void onUpdatePushTokenResult(ResultState resultState, int errorCode);
}
