/*
 * Steps through a list of web pages in one WebView, with back, forward and refresh controls. init
 * stores the context, URL list and callback, resets the page index and calls initView, which
 * inflates the layout, wires the three buttons and loads the first page. setWeb re-applies the
 * WebView clients and settings and loads the chosen URL. While a page loads, both buttons are
 * grayed and disabled. prev and next move webNum and update the back button's visibility and the
 * forward button's label, and next reports completion through the callback on the last page.
 */
package com.aldetia.artplatform.ui.test;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.http.SslError;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatTextView;

import com.aldetia.artplatform.BuildConfig;
import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.utils.Tools;
import com.aldetia.artplatform.ui.utils.WebViewMod;

public class LiveFinishBGView {
    private RelativeLayout live_finish_refresh_image;
    private AppCompatTextView button_one;
    private AppCompatTextView button_two;
    private WebViewMod webView;
    private ProgressBar web_progress_bar;
    private ScrollView scrollView;
    private Context context;
    /**
     * Page URLs in display order. It must hold at least one entry, since initView loads index 0
     * straight away.
     */
    private String[] webList;
    /**
     * Index of the page being shown. prev and next keep it between 0 and webList.length - 1.
     */
    private int webNum = 0;
    private LiveFinishCallback callback;


    public View init(Context c, String[] list, LiveFinishCallback finishCallback) {
        this.context = c;
        this.callback = finishCallback;
        this.webList = list;

        // Reset so that every init starts on the first page, even if this object was used before.
        webNum = 0;

        return initView();
    }

    public View initView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.view_live_finish, null);

        live_finish_refresh_image = view.findViewById(R.id.live_finish_refresh_image);
        // 刷新webview
        live_finish_refresh_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads the current page, which runs the whole setWeb setup again and adds a
                // fresh timestamp.
                setWeb(webNum);
            }
        });

        // 上一步
        button_one = view.findViewById(R.id.button_one);
        // Back is hidden on the first page; when called from init, webNum is 0 here.
        if (webNum <=0) {
            button_one.setVisibility(View.GONE);
        }
        button_one.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prev();
            }
        });
        // 下一步
        button_two = view.findViewById(R.id.button_two);
        button_two.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });

        // webview加载进度
        web_progress_bar = view.findViewById(R.id.web_progress_bar);

        scrollView = view.findViewById(R.id.web_scroll_view);


        // webview
        webView = view.findViewById(R.id.webview);
        // 加载web
        setWeb(webNum);

        return view;
    }

    @SuppressLint("JavascriptInterface")
    public void setWeb(int num) {
        // Any SSL error cancels the load instead of proceeding.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
        });

        // 进度条
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                // Below 100, both buttons are disabled and grayed, so prev and next can't run
                // until the page finishes. At 100 they get their themed backgrounds and white text
                // again.
                if (newProgress == 100) {
                    web_progress_bar.setVisibility(View.GONE);
                    button_one.setEnabled(true);
                    button_one.setBackground(Tools.getThemeDrawable(context, R.attr.admissionCardNotMeButton));
                    button_one.setTextColor(context.getColor(R.color.white));

                    button_two.setEnabled(true);
                    button_two.setBackground(Tools.getThemeDrawable(context, R.attr.admissionCardISMeButton));
                    button_two.setTextColor(context.getColor(R.color.white));
                }else {
                    web_progress_bar.setVisibility(View.VISIBLE);
                    web_progress_bar.setProgress(newProgress);
                    button_one.setEnabled(false);
                    button_one.setBackground(Tools.getThemeDrawable(context, R.attr.examListGrayButton));
                    button_one.setTextColor(context.getColor(R.color.black));
                    button_two.setEnabled(false);
                    button_two.setBackground(Tools.getThemeDrawable(context, R.attr.examListGrayButton));
                    button_two.setTextColor(context.getColor(R.color.black));
                }
            }
        });

        // Exposes this object to page scripts under the name android.
        webView.addJavascriptInterface(LiveFinishBGView.this, "android");
        // 支持js
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollContainer(true);

        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(true);
        // 设置是否自适应宽屏
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBlockNetworkImage(false);
        // 将图片调整到适合webView的大小
        webView.getSettings().setUseWideViewPort(true);

        if (BuildConfig.IS_DEBUG) {
            WebViewMod.setWebContentsDebuggingEnabled(true);
        }

        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        String agent = webView.getSettings().getUserAgentString();
        // Pages see the default user agent followed by a non-breaking space and this tag.
        webView.getSettings().setUserAgentString(agent + ";\u00A0ArtPlatform");

        // The current time in milliseconds goes in as t, so every load, refreshes included,
        // requests a distinct URL.
        webView.loadUrl(webList[num] + "?t=" + System.currentTimeMillis());

        // Returns the outer scroll view to the top for the new page.
        scrollView.setScrollY(0);
    }

    public void prev() {
        // On the first page the index stays put and only a toast is shown.
        if (webNum <= 0) {
            Tools.showToast(context, "已经是第一个了");
        }else {
            webNum = webNum - 1;

            // Going back always leaves a later page, so the forward label returns to "下一步".
            if (webNum <= 0) {
                button_one.setVisibility(View.GONE);
            }
            button_two.setText("下一步");
            setWeb(webNum);
        }
    }

    public void next() {
        // On the last page, forward ends the sequence through the callback and webNum does not
        // change. With a one-entry list, the first tap finishes.
        if (webNum >= (webList.length -1)) {
            // 完成
            callback.onFinishCallback();
        }else {
            button_one.setVisibility(View.VISIBLE);
            webNum = webNum + 1;

            // With three URLs, moving from index 1 to 2 changes the label to "完成".
            if (webNum >= (webList.length -1)) {
                button_two.setText("完成");
            } else {
                button_two.setText("下一步");
            }

            setWeb(webNum);
        }
    }
}
