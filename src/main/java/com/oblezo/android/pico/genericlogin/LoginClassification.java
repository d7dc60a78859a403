package com.oblezo.android.pico.genericlogin;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;

/**
 * The brand's login (from the login_branding_type resource) and how the current login was made.
 */
public class LoginClassification {

	public enum LoginBrandingType {
		PICO_CLIENT, SBB_CLIENT, GVT_CLIENT, PELEPHONE_CLIENT, PEERLESS_CLIENT
	}

	public enum LoginMethod {
		PICO_LOGIN, UPC_LOGIN, OFFLINE_LOGIN
	}

	public static LoginBrandingType getLoginBrandingType() {
		// Matched by name, ignoring case and surrounding spaces. An unknown value falls back to
		// PICO_CLIENT.
		String type = AndroidAdapter.getContext().getString(R.string.login_branding_type).trim();
		for (LoginBrandingType brand : LoginBrandingType.values()) {
			if (brand.name().equalsIgnoreCase(type))
				return brand;
		}
		return LoginBrandingType.PICO_CLIENT;
	}
}
