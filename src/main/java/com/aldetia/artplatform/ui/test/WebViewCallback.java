package com.aldetia.artplatform.ui.test;

import android.view.View;

/**
 * Next / previous requests coming from a web page question. The view carries the Exam as its tag.
 */
public interface WebViewCallback {
    void webViewToNextCallback(View view);

    void webViewToPrevCallback(View view);
}
