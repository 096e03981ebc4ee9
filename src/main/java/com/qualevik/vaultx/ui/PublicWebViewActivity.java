package com.qualevik.vaultx.ui;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a web page: the String extra "url" is loaded and "title" titles the action bar.
 */
public class PublicWebViewActivity extends WebViewActivity {

	/** Id of the web view created below; it is the only view on this screen. */
	private static final int WEBVIEW_ID = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getIntent().getStringExtra("title"));

		WebView webView = new WebView(this);
		webView.setId(WEBVIEW_ID);
		setContentView(webView);
		setupWebview(WEBVIEW_ID, getIntent().getStringExtra("url"));
	}
}
