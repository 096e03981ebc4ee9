package com.qualevik.vaultx.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.zenrivio.personallocker.R;

/**
 * Shows the help page installed with the app (res/raw/help.html).
 */
public class HelpActivity extends WebViewActivity {

	/** Id of the web view created below; it is the only view on this screen. */
	private static final int WEBVIEW_ID = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		WebView webView = new WebView(this);
		webView.setId(WEBVIEW_ID);
		setContentView(webView);
		setupWebview(WEBVIEW_ID, R.raw.help);
	}
}
