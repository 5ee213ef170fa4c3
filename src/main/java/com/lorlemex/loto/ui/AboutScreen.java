/*
 * Shows the server's about page for the stored language in a transparent WebView filling the
 * screen, and shows a toast with the error description when loading fails.
 */
package com.lorlemex.loto.ui;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorlemex.loto.ui.screen.GameEventsAcquiringScreen;
import com.lorlemex.loto.util.storage.BeanStoreManager;

public class AboutScreen extends GameEventsAcquiringScreen {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView mWebview  = new WebView(this);
		// Color 0 is fully transparent ARGB, so the screen background shows through.
		mWebview.setBackgroundColor(0);
		mWebview.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(final WebView view, int errorCode, final String description, String failingUrl) {
				showToast(description);
			}
		});

		// The language "de" would load the server's HTTP origin plus "/about/de.html".
		mWebview.loadUrl(connector.getServerHttpOrigin() + "/about/" + BeanStoreManager.getLanguage() + ".html");

		setContentView(mWebview);
	}
}
