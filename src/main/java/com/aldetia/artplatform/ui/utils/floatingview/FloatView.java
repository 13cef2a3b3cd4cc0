/*
 * Builds the look of the round floating button in code: a blue oval with a white ring and a
 * shadow, and two children that each fill it, a centred white label and an icon that starts
 * hidden. setIcon swaps which child shows. dp converts sizes by the screen density and is also
 * used by FloatingManage to size and place the button.
 */
package com.aldetia.artplatform.ui.utils.floatingview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The customer-service bubble: a round button showing "客服", or an icon once one is set.
 */
public class FloatView extends FloatRootView {

    /**
     * Until setIcon is called the label shows and the icon is gone; afterwards it is the other way
     * round, and nothing here switches back.
     */
    private final ImageView iconView;
    private final TextView labelView;

    public FloatView(Context context) {
        super(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor("#3F8CFF"));
        // Ring 2 dp wide, drawn on the oval's edge.
        circle.setStroke(dp(2), Color.WHITE);
        setBackground(circle);
        setElevation(dp(6));

        iconView = new ImageView(context);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        iconView.setVisibility(View.GONE);
        // The 10 dp padding keeps the icon off the ring; CENTER_INSIDE only ever scales the
        // picture down.
        int padding = dp(10);
        iconView.setPadding(padding, padding, padding, padding);
        addView(iconView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        labelView = new TextView(context);
        labelView.setText("客服");
        labelView.setTextColor(Color.WHITE);
        labelView.setTextSize(14);
        labelView.setGravity(Gravity.CENTER);
        addView(labelView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    void setIcon(int resId) {
        iconView.setImageResource(resId);
        iconView.setVisibility(View.VISIBLE);
        labelView.setVisibility(View.GONE);
    }

    int dp(float value) {
        // Rounds to the nearest pixel, e.g. 56 dp at density 2.75 gives 154 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
