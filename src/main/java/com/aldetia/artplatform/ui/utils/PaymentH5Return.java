/*
 * Sends the result of a payment flow back to the WebView page that started it. capture records the
 * starting Activity and WebView as weak references, and the first time it runs it registers an
 * application-wide lifecycle listener. returnToPage stores the pending result, brings that
 * Activity back to the front and finishes the current one. When the captured Activity next
 * resumes, the listener consumes the result and calls a JavaScript function on the page. capture
 * must run before returnToPage; otherwise returnToPage finds no target and returns false.
 */
package com.aldetia.artplatform.ui.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

public final class PaymentH5Return {
    /**
     * Weak references keep this static holder from holding the Activity or its WebView alive after
     * they finish.
     */
    private static WeakReference<Activity> source = new WeakReference<>(null);
    private static WeakReference<WebView> page = new WeakReference<>(null);
    /**
     * Has three states: null means no result is waiting, while true or false is the outcome to
     * deliver on the next resume.
     */
    private static Boolean pendingPaymentSucceeded;
    /**
     * Guards registration so that only one listener is added per process, however many times
     * capture is called.
     */
    private static boolean registered;

    private PaymentH5Return() {
    }

    public static void capture(Activity activity, WebView webView) {
        // Runs on the UI thread, where lifecycle callbacks are also delivered, so the static
        // fields are written and read on that one thread.
        activity.runOnUiThread(() -> {
            source = new WeakReference<>(activity);
            page = new WeakReference<>(webView);
            // Drops any result left over from an earlier capture.
            pendingPaymentSucceeded = null;

            if (!registered) {
                activity.getApplication().registerActivityLifecycleCallbacks(
                        new Application.ActivityLifecycleCallbacks() {
                            @Override
                            public void onActivityCreated(Activity created, Bundle savedInstanceState) {
                            }

                            @Override
                            public void onActivityStarted(Activity started) {
                            }

                            @Override
                            public void onActivityResumed(Activity resumed) {
                                // Ignores resumes of other Activities, and ordinary resumes when
                                // nothing is pending.
                                if (pendingPaymentSucceeded == null || resumed != source.get()) {
                                    return;
                                }

                                boolean succeeded = pendingPaymentSucceeded;
                                // Cleared before the page check, so a result is delivered at most
                                // once even when the WebView is gone.
                                pendingPaymentSucceeded = null;
                                WebView targetPage = page.get();
                                if (targetPage == null) {
                                    return;
                                }

                                // Success calls paySuccessIos and failure calls payFailAndroid;
                                // the wrapper script returns true only if the named function
                                // exists on window.
                                String callback = succeeded ? "paySuccessIos" : "payFailAndroid";
                                targetPage.evaluateJavascript(
                                        "(function(){if(typeof window." + callback + "==='function'){window."
                                                + callback + "();return true;}return false;})()",
                                        result -> {
                                            Log.i("PaymentH5Return", callback + " invoked: " + result);
                                            // evaluateJavascript hands back the script's value as
                                            // a string, so any value other than true means no
                                            // function ran, and the user is asked to refresh the
                                            // order.
                                            if (!"true".equals(result)) {
                                                Tools.showToast(
                                                        resumed,
                                                        "当前页面未提供支付回调，请刷新订单查看支付结果"
                                                );
                                            }
                                        }
                                );
                            }

                            @Override
                            public void onActivityPaused(Activity paused) {
                            }

                            @Override
                            public void onActivityStopped(Activity stopped) {
                            }

                            @Override
                            public void onActivitySaveInstanceState(Activity saved, Bundle outState) {
                            }

                            @Override
                            public void onActivityDestroyed(Activity destroyed) {
                                // Forgets the captured pair once its Activity is destroyed, so
                                // later returnToPage calls return false.
                                if (destroyed == source.get()) {
                                    source.clear();
                                    page.clear();
                                    pendingPaymentSucceeded = null;
                                }
                            }
                        }
                );
                registered = true;
            }
        });
    }

    public static boolean returnToPage(Activity current, boolean paymentSucceeded) {
        Activity target = source.get();
        // Returns false without navigating when the target is gone, finishing or destroyed, or has
        // lost its WebView.
        if (target == null || target.isFinishing() || target.isDestroyed() || page.get() == null) {
            return false;
        }

        pendingPaymentSucceeded = paymentSucceeded;
        Intent intent = new Intent(current, target.getClass());
        // Reorder-to-front brings an existing instance in the task forward instead of creating a
        // new one, which lets onActivityResumed match it against source.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        current.startActivity(intent);
        current.finish();
        return true;
    }
}
