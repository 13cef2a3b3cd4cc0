package com.aldetia.artplatform.ui.utils.floatingview;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.aldetia.artplatform.ui.utils.floatingview.listener.FloatClickListener;
import com.aldetia.artplatform.ui.utils.floatingview.listener.IFloatingView;

/**
 * Puts a draggable FloatView over an activity's content (no overlay permission needed, it lives
 * in the activity's own window). Taps go to the given FloatClickListener. Calls may come from any
 * thread; view work is run on the activity's UI thread.
 */
public class FloatingManage implements IFloatingView {

    private static final int SIZE_DP = 56;

    private final Activity activity;
    private final FloatView floatView;

    public FloatingManage(Activity activity, FloatClickListener listener) {
        this.activity = activity;
        this.floatView = new FloatView(activity);
        floatView.setFloatClickListener(listener);
    }

    @Override
    public FloatView getView() {
        return floatView;
    }

    @Override
    public FloatingManage add() {
        activity.runOnUiThread(() -> {
            if (floatView.getParent() != null) {
                return;
            }
            ViewGroup content = activity.findViewById(android.R.id.content);
            if (content == null) {
                return;
            }
            int size = floatView.dp(SIZE_DP);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size);
            params.gravity = Gravity.TOP | Gravity.START;
            content.addView(floatView, params);
            // Starts at the right edge, two thirds down the screen.
            content.post(() -> {
                int margin = floatView.dp(8);
                floatView.setX(Math.max(0, content.getWidth() - size - margin));
                floatView.setY(Math.max(0, content.getHeight() * 2 / 3 - size / 2));
            });
        });
        return this;
    }

    @Override
    public FloatingManage remove() {
        activity.runOnUiThread(() -> {
            ViewGroup parent = (ViewGroup) floatView.getParent();
            if (parent != null) {
                parent.removeView(floatView);
            }
        });
        return this;
    }

    @Override
    public FloatingManage icon(int res) {
        activity.runOnUiThread(() -> floatView.setIcon(res));
        return this;
    }

    @Override
    public FloatingManage toast(String msg) {
        activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show());
        return this;
    }

    /**
     * Shows the button when it is hidden and hides it when it is shown.
     */
    @Override
    public FloatingManage visibility() {
        activity.runOnUiThread(() -> floatView.setVisibility(
                floatView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        return this;
    }
}
