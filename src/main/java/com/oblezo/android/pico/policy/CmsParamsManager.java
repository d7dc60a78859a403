package com.oblezo.android.pico.policy;

import com.oblezo.android.pico.login.LoginManager;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

/**
 * Policy values of the current login's client configuration.
 */
public class CmsParamsManager {

	/** The name of the server's DistributionEnums.ConnectionPolicy, null without one. */
	public static String getConnectionPolicy() {
		BCombinedLoginResultWrapper clrw = LoginManager.getClrw();
		// Null before a login or when the configuration has no connection policy.
		if (clrw == null || clrw.getCc() == null || clrw.getCc().getCpl() == null)
			return null;
		return clrw.getCc().getCpl().name();
	}

	/** The user chooses the networks (the network settings screen is offered). */
	public static boolean isCplUserControlled() {
		// Compared by name, so a missing policy never counts as user controlled.
		return DistributionEnums.ConnectionPolicy.USER_CONTROLLED.name().equals(getConnectionPolicy());
	}
}
