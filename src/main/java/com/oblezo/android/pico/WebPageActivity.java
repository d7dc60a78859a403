/*
 * Loads the address from a string resource into the web screen's WebView when the activity is
 * created.
 */
package com.oblezo.android.pico;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the web page of the web_page_address resource.
 */
public class WebPageActivity extends BasePicoActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_web);
		WebView webView = (WebView) findViewById(R.id.screen_webview);
		// With a plain WebViewClient set, links are loaded in this WebView instead of being handed
		// to another app.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getString(R.string.web_page_address));
	}
}
