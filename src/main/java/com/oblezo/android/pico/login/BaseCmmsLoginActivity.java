package com.oblezo.android.pico.login;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.oblezo.android.pico.BaseActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.preferences.Prefs2;

/**
 * The base of the logins through the CMMS server: sets the CMMS client up from the resources.
 */
public class BaseCmmsLoginActivity extends BaseActivity {

	public enum ErrorType {
		CONNECTION_ERROR, VALIDATION_ERROR, SIGNUP_ERROR, UPDATE_PUSH_TOKEN_ERROR, ADDRESS_BOOK_ERROR, VALIDATE_FIELD_ERROR,
		EMPTY_FIELD_ERROR
	}

	/**
	 * Points the CMMS client at the servers of the resources (cmms_urls, cmms_base_url_version,
	 * cmms_end_point), with the chosen domain and the stored user.
	 * 
	 * @param noImsi the device is known without its SIM's IMSI
	 */
	public static void initCMMS(Context context, boolean noImsi) {
		CmmsApi.init(context, context.getResources().getStringArray(R.array.cmms_urls),
				context.getString(R.string.cmms_base_url_version), context.getString(R.string.cmms_end_point));
		String domain = Prefs2.getString(Prefs2.PF.UPC_DOMAIN);
		CmmsApi.setDomainName(domain != null ? domain : context.getString(R.string.default_domain_name));
		if (Prefs.getUsername() != null)
			CmmsApi.setUserName(Prefs.getUsername());
	}

	/** Gives the buttons of the screen shown the login's button colour. */
	protected void fixLayout() {
		fixButtons(getWindow().getDecorView());
	}

	private void fixButtons(View view) {
		if (view instanceof Button) {
			setBtnTextColor((Button) view, R.color.button_color);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				fixButtons(((ViewGroup) view).getChildAt(i));
		}
	}

	protected void setBtnTextColor(Button btn, int btnColor) {
		btn.setTextColor(getResources().getColor(btnColor));
	}
}
