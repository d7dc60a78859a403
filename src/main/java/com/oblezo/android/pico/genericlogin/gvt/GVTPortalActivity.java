package com.oblezo.android.pico.genericlogin.gvt;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs;

/**
 * The GVT portal, where the user signs in. The portal then goes to an address holding the access
 * token ("access_token" parameter); it is stored and the login goes on with checking the user.
 */
public class GVTPortalActivity extends BasePicoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_web);
		WebView webView = (WebView) findViewById(R.id.screen_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the WebView from loading the address. False lets the page
				// load.
				return handleUrl(url);
			}
		});
		webView.loadUrl(getString(R.string.gvt_portal_url));
	}

	/** Takes the access token from the portal's address; true when there was one. */
	boolean handleUrl(String url) {
		String token = Uri.parse(url).getQueryParameter("access_token");
		// Addresses without the token load as usual.
		if (token == null)
			return false;
		// The token is stored before the user check is started.
		Prefs.setAccessToken(token);
		GVTLoginHandler.getInstance().runValidateUser();
		// The portal screen closes once the token has been taken.
		finish();
		return true;
	}
}
