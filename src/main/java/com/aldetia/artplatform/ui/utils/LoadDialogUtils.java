/*
 * Builds loading and progress dialogs and keeps every touch of them on the main thread. onMain
 * runs a Builder there and hands back its Dialog, and runOnMain does the same for updates that
 * return nothing. canShow and safeBuild make creation return null for an unusable context or a
 * failing build, so callers must expect null. setProgress and closeDialog then act on the returned
 * dialog, and closeDialog also drops one that onMain built too late.
 */
package com.aldetia.artplatform.ui.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldetia.artplatform.R;
import com.aldetia.artplatform.ui.exam.DownloadDialogCallback;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Loading and download-progress dialogs. Every method may be called from any thread: the work
 * runs on the main thread.
 */
public class LoadDialogUtils {
    private static final String TAG = "LoadDialogUtils";
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Shows a non-cancelable loading dialog with an optional message and returns it (null when
     * the context cannot show one).
     */
    public static Dialog createLoadingDialog(final Context context, final String msg) {
        return onMain(new Builder() {
            @Override
            public Dialog build() {
                if (!canShow(context)) {
                    return null;
                }
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setGravity(Gravity.CENTER);
                int padding = Tools.dip2px(context, 20);
                layout.setPadding(padding, padding, padding, padding);
                layout.addView(new ProgressBar(context));
                // A null or blank msg, such as "  ", leaves only the spinner; otherwise the text
                // sits below it.
                if (msg != null && !msg.trim().isEmpty()) {
                    TextView textView = new TextView(context);
                    textView.setText(msg);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                    textView.setGravity(Gravity.CENTER);
                    layout.addView(textView);
                }
                Dialog dialog = new Dialog(context, R.style.MyDialogStyle);
                // Neither back nor an outside touch closes it, so the caller must keep the
                // returned dialog and pass it to closeDialog.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setContentView(layout, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                dialog.show();
                return dialog;
            }
        });
    }

    /**
     * Download progress dialog (0..100); its close button calls onDownloadCancelCallback.
     */
    public Dialog createProgressDialog(final Context context, final DownloadDialogCallback callback) {
        return onMain(new Builder() {
            @Override
            public Dialog build() {
                if (!canShow(context)) {
                    return null;
                }
                View view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null);
                // Each view lookup is null-checked, so a layout lacking an id still yields a
                // working dialog, just without that part.
                TextView title = view.findViewById(R.id.alert_Title_text);
                if (title != null) {
                    title.setText("下载中...");
                }
                ProgressBar progressBar = view.findViewById(R.id.progressBar1);
                if (progressBar != null) {
                    progressBar.setMax(100);
                    progressBar.setProgress(0);
                    progressBar.setVisibility(View.VISIBLE);
                }
                final Dialog dialog = new Dialog(context, R.style.MyDialogStyle);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setContentView(view);
                View close = view.findViewById(R.id.progress_close_image);
                if (close != null) {
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // This runs on the main thread, so closeDialog dismisses at once,
                            // before the callback hears of the cancel.
                            closeDialog(dialog);
                            if (callback != null) {
                                callback.onDownloadCancelCallback();
                            }
                        }
                    });
                }
                dialog.show();
                return dialog;
            }
        });
    }

    public static void setProgress(final Dialog dialog, final int progress) {
        if (dialog == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                ProgressBar progressBar = dialog.findViewById(R.id.progressBar1);
                if (progressBar != null) {
                    // Values are clamped to 0..100: 130 shows a full bar and "100%", and -5 shows
                    // an empty bar and "0%".
                    progressBar.setProgress(Math.max(0, Math.min(100, progress)));
                }
                TextView text = dialog.findViewById(R.id.progressBar_text);
                if (text != null) {
                    text.setText(Math.max(0, Math.min(100, progress)) + "%");
                }
            }
        });
    }

    /**
     * Dismisses the dialog if it is showing; null and repeated calls are fine.
     */
    public static void closeDialog(final Dialog dialog) {
        if (dialog == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                try {
                    // The isShowing check makes a second call a no-op; a dismiss that throws is
                    // logged instead of crashing the caller.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                } catch (RuntimeException e) {
                    Log.w(TAG, "dialog could not be dismissed", e);
                }
            }
        });
    }

    private interface Builder {
        Dialog build();
    }

    private static boolean canShow(Context context) {
        if (context == null) {
            return false;
        }
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return !activity.isFinishing() && !activity.isDestroyed();
        }
        return true;
    }

    private static Dialog safeBuild(Builder builder) {
        try {
            return builder.build();
        } catch (RuntimeException e) {
            Log.w(TAG, "dialog could not be shown", e);
            return null;
        }
    }

    private static Dialog onMain(final Builder builder) {
        // On the main thread the builder runs inline; posting and then waiting there would block
        // the very thread the post needs, so the wait would always time out.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return safeBuild(builder);
        }
        //非主线程：在主线程创建，最多等待3秒；超时后创建出的对话框立即关闭
        final Object lock = new Object();
        // State shared by the caller and the posted task: result holds the dialog, abandoned marks
        // that the caller stopped waiting, both guarded by lock, and the latch signals that the
        // task ran.
        final AtomicReference<Dialog> result = new AtomicReference<>();
        final boolean[] abandoned = {false};
        final CountDownLatch done = new CountDownLatch(1);
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                Dialog dialog = safeBuild(builder);
                synchronized (lock) {
                    // If the caller has already stopped waiting, nobody holds this dialog, so it
                    // is dismissed instead of being left on screen.
                    if (abandoned[0]) {
                        closeDialog(dialog);
                    } else {
                        result.set(dialog);
                    }
                }
                done.countDown();
            }
        });
        try {
            // The return value is ignored. If the main thread is busy for 5 s, the caller gets
            // null after 3 s and the dialog built later is closed at once.
            done.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the method still returns whatever result holds
            // so far.
            Thread.currentThread().interrupt();
        }
        synchronized (lock) {
            // Setting abandoned and reading result in one locked block means each built dialog is
            // either returned to the caller or closed by the task, never both and never neither.
            abandoned[0] = true;
            return result.get();
        }
    }

    private static void runOnMain(Runnable runnable) {
        // On the main thread the update runs immediately, before this returns; from other threads
        // it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            MAIN.post(runnable);
        }
    }
}
