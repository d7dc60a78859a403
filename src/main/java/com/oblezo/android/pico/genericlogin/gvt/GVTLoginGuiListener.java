/*
 * The callback for the GVT login steps. Each method reports one step's outcome as a ResultState
 * plus an int error code, and some also carry that step's data.
 */
package com.oblezo.android.pico.genericlogin.gvt;

import java.util.List;

import com.oblezo.android.pico.genericlogin.LoginGuiListener;
import com.oblezo.android.pico.login.UPCLoginActivity;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

/**
 * The GVT login screen: the results of GVTLoginHandler's steps.
 */
public interface GVTLoginGuiListener extends LoginGuiListener {

	void onGetTokenResult(ResultState state, int errorCode);

	void onGetClientLanguageResourcesResult(ResultState state, int errorCode);

	void onGetNumberManipulationResourcesResult(ResultState state, int errorCode);

	/**
	 * Besides the state and the error code, passes the mobile numbers found, an
	 * OperationFailureReasons value and the int gec.
	 */
	void onValidateResult(ResultState state, int errorCode, List<String> mobileNumbers,
			OperationFailureReasons reason, int gec);

	void onActivateResult(ResultState state, int errorCode);

	void onUpdateUserDataResult(ResultState state, int errorCode);

	void onGetClrwResult(ResultState state, int errorCode, UPCLoginActivity.LoginResult loginResult);

	void onUpdatePushTokenResult(ResultState state, int errorCode, boolean registered);
}
