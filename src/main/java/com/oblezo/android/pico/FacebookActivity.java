package com.oblezo.android.pico;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblezo.android.pico.preferences.Prefs2;

/**
 * Logs in to Facebook (a sign-in page that hands back an access token) or, when logged in, logs
 * out. The settings screen learns the change through callback.
 */
public class FacebookActivity extends BasePicoActivity {

	public interface FacebookCallback {
		void onChange(boolean isLoggedIn);
	}

	public static FacebookCallback callback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Prefs2.getString(Prefs2.PF.FACEBOOK_TOKEN) != null) {
			Prefs2.setString(Prefs2.PF.FACEBOOK_TOKEN, null);
			done(false);
			return;
		}
		setContentView(R.layout.screen_web);
		WebView webView = (WebView) findViewById(R.id.screen_webview);
		final String redirect = getString(R.string.facebook_redirect_url);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(redirect))
					return false;
				// the token comes back in the fragment: ...#access_token=T&expires_in=N
				String token = Uri.parse(url.replace('#', '?')).getQueryParameter("access_token");
				Prefs2.setString(Prefs2.PF.FACEBOOK_TOKEN, token);
				done(token != null);
				return true;
			}
		});
		webView.loadUrl(getString(R.string.facebook_login_url, getString(R.string.facebook_app_id), Uri.encode(redirect)));
	}

	private void done(boolean loggedIn) {
		if (callback != null)
			callback.onChange(loggedIn);
		finish();
	}
}
