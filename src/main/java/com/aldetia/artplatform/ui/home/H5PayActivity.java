package com.aldetia.artplatform.ui.home;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.aldetia.artplatform.R;
import com.alipay.sdk.app.H5PayCallback;
import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;

/**
 * Opens an Alipay H5 payment page (Bundle extra "url"). The Alipay SDK takes over the pay links;
 * when it reports a return URL the screen closes with it. Whatever way the screen is left, the
 * caller gets an Intent with the String extra "result": the URL to load next, or "".
 */
public class H5PayActivity extends AppCompatActivity {

    private WebView webView;
    private boolean resultSet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_h5_pay);
        TextView title = findViewById(R.id.h5_pay_title_text);
        title.setText("支付");
        findViewById(R.id.h5_pay_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult("");
            }
        });

        String url = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            url = extras.getString("url");
        }
        if (url == null || url.trim().isEmpty()) {
            finishWithResult("");
            return;
        }

        webView = findViewById(R.id.h5_pay_webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });
        webView.loadUrl(url);
    }

    /**
     * Non-web schemes (alipays:// and the like) go to the installed app. Web links are offered to
     * the Alipay SDK first, which runs the payment and reports the return URL.
     */
    private boolean handleUrl(String url) {
        if (url == null) {
            return true;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Log.w("H5PayActivity", "no app for " + url);
            }
            return true;
        }
        try {
            PayTask task = new PayTask(this);
            boolean intercepted = task.payInterceptorWithUrl(url, true, new H5PayCallback() {
                @Override
                public void onPayResult(H5PayResultModel result) {
                    final String returnUrl = result == null ? null : result.getReturnUrl();
                    if (returnUrl != null && !returnUrl.trim().isEmpty()) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishWithResult(returnUrl);
                            }
                        });
                    }
                }
            });
            if (intercepted) {
                return true;
            }
        } catch (Throwable t) {
            Log.w("H5PayActivity", "Alipay SDK unavailable: " + t);
        }
        return false;
    }

    private void finishWithResult(String url) {
        Intent data = new Intent();
        data.putExtra("result", url == null ? "" : url);
        setResult(url == null || url.isEmpty() ? RESULT_CANCELED : RESULT_OK, data);
        resultSet = true;
        finish();
    }

    @Override
    public void onBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            finishWithResult("");
        }
    }

    @Override
    public void finish() {
        // Callers read data.getStringExtra("result") without a null check.
        if (!resultSet) {
            Intent data = new Intent();
            data.putExtra("result", "");
            setResult(RESULT_CANCELED, data);
            resultSet = true;
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
