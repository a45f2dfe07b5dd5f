/*
 * Builds its whole screen from one WebView and loads the intent's "url" extra once in onCreate;
 * with no extra, null is passed to loadUrl.
 */
package com.fw.gps.hldw2.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a web command's page: a WebView on the "url" extra.
 */
public class CommandWeb extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
