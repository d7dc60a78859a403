package com.oblezo.android.pico.xmpp;

import android.os.Bundle;

import com.oblezo.android.pico.BaseActivity;
import com.oblezo.android.pico.InfoActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs2;

/**
 * The chat profile: the user's chat address.
 */
public class XMPPProfileActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String user = Prefs2.getString(Prefs2.PF.XMPP_LOCAL_USERNAME);
		String domain = Prefs2.getString(Prefs2.PF.XMPP_DOMAIN);
		InfoActivity.showText(this, getString(R.string.xmpp_profile_title),
				user == null ? getString(R.string.upc_unknown) : domain == null ? user : user + "@" + domain);
	}
}
