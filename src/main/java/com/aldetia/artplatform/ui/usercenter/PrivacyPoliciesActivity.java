/*
 * Sets up a WebView with JavaScript, DOM storage and wide-viewport scaling, then loads the given
 * page. Once the page has loaded, its own title replaces the default header. onDestroy destroys
 * the WebView when the screen goes.
 */
package com.aldetia.artplatform.ui.usercenter;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldetia.artplatform.R;

/**
 * Shows the privacy policy page given in the extra "url".
 */
public class PrivacyPoliciesActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policies);
        TextView title = findViewById(R.id.privacy_title_text);
        title.setText("隐私协议");
        findViewById(R.id.privacy_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        webView = findViewById(R.id.privacy_webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The header takes the page title only when it is non-blank and not contained in
                // the URL, so a title that merely repeats the address keeps the default text.
                if (view.getTitle() != null && !view.getTitle().trim().isEmpty() && !url.contains(view.getTitle())) {
                    title.setText(view.getTitle());
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every certificate error cancels the load, so such a page is never shown.
                handler.cancel();
            }
        });
        String url = getIntent().getStringExtra("url");
        // A missing or blank url leaves the WebView empty under the default title.
        if (url != null && !url.trim().isEmpty()) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps to the previous page in the WebView; only at its first page does it
        // close the screen.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
