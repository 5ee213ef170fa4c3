package com.lorlemex.loto.ui.screen;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorlemex.loto.R;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

public class WebViewScreen extends BaseScreenActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);


		setContentView(R.layout.activity_webview);
        // Requires the launching intent to carry extras containing a "url" string.
        String url = getIntent().getExtras().getString("url");
        Log.i("WebViewScreen","loading "+url);
		final CircularProgressView progressView = (CircularProgressView) findViewById(R.id.progress_view);
		WebView webView = (WebView) findViewById(R.id.webView);
		progressView.setVisibility(View.VISIBLE);
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("market://")) {
					openExternalUrl(Uri.decode(url));
					return true;
				}
				return false;
			}

			@TargetApi(Build.VERSION_CODES.N)
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String requestUrl = request.getUrl().toString();
				// store links are opened outside of the web view, as in the string variant
				if (requestUrl.startsWith("market://")) {
					openExternalUrl(Uri.decode(requestUrl));
					return true;
				}
				// A frame's own navigation stays in its frame.
				if (!request.isForMainFrame()) {
					return false;
				}
				// Main-frame links are loaded explicitly into this view, and true marks them as
				// handled.
				view.loadUrl(requestUrl);
				return true;
			}

			// Opens the link outside the app as a new document and task that is kept out of
			// history; if no activity can handle it, the exception message is toasted.
			public void openExternalUrl(String url) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					toastText(anfe.getMessage());
				}
			}
			@Override
			public void onPageFinished(final WebView view, String url) {
				super.onPageFinished(view, url);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The spinner is shown only once, in `onCreate`, so it stays hidden for
						// later page loads.
						progressView.setVisibility(View.GONE);
					}
				});
			}

			@Override
		    public void onReceivedError( WebView webView, int ErrorCode, String Description, String FailingUrl )
		    {
				// Only toasts the description; the progress spinner is hidden only in
				// `onPageFinished`.
				toastText(Description);
		    }


         });
		webView.loadUrl(url);
	}



}
