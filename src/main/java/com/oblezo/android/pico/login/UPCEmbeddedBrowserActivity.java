package com.oblezo.android.pico.login;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblezo.android.pico.BasePicoActivity;
import com.oblezo.android.pico.R;

/**
 * Shows the web page of the "Embedded-Type" extra: the full terms and conditions or a help page.
 */
public class UPCEmbeddedBrowserActivity extends BasePicoActivity {

	/**
	 * Also read by UPCDialogActivity.
	 */
	public static final String EXTRA_EMBEDDED_TYPE = "Embedded-Type";

	public enum EmbeddedType {
		FULLTC, HELP_SETTINGS, HELP_RESET_ERROR
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_web);
		WebView webView = (WebView) findViewById(R.id.screen_webview);
		// With a WebViewClient set, links open inside this WebView instead of being handed to a
		// browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getString(getUrl(getEmbeddedType(getIntent()))));
	}

	/** The type of the extra; FULLTC when there is none. */
	public static EmbeddedType getEmbeddedType(Intent intent) {
		String type = intent.getStringExtra(EXTRA_EMBEDDED_TYPE);
		// valueOf needs the exact constant name and throws IllegalArgumentException on any other.
		return type == null ? EmbeddedType.FULLTC : EmbeddedType.valueOf(type);
	}

	private static int getUrl(EmbeddedType type) {
		switch (type) {
		case HELP_SETTINGS:
			return R.string.url_help_settings;
		case HELP_RESET_ERROR:
			return R.string.url_help_reset_error;
		default:
			return R.string.url_full_tc;
		}
	}
}
