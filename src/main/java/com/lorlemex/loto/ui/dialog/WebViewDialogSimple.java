package com.lorlemex.loto.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import androidx.appcompat.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorlemex.loto.R;

/**
 * Alert dialog that shows a web page and only appears once that page has finished loading.
 */
public class WebViewDialogSimple extends AlertDialog {


    public WebViewDialogSimple(Context context, String url) {
        super(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_webview,null);
        setCancelable(true);
        WebView mWebview = (WebView) view.findViewById(R.id.webView);

        mWebview.setBackgroundColor(Color.TRANSPARENT);
        mWebview.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                // Showing here means the dialog stays hidden until the page is ready; this runs
                // again for every page that finishes loading, but not once the activity finishes.
                if (!(context instanceof Activity) || !((Activity) context).isFinishing())
                    WebViewDialogSimple.this.show();
            }
        });
        mWebview.loadUrl(url);
        view.findViewById(R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewDialogSimple.this.dismiss();
            }
        });
        setView(view);
    }
}
