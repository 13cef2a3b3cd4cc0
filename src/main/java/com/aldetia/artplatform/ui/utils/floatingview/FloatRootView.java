/*
 * Makes a frame layout draggable inside its parent. It takes every touch away from its children
 * and moves itself by the finger's offset once the touch has gone past the system touch slop, kept
 * within the parent's bounds. On release it animates to a side edge. A touch that never passes the
 * slop counts as a tap and goes through performClick to the listener. The down event records the
 * starting raw touch point and view position, which move and up read, so those cases expect a down
 * to have come first.
 */
package com.aldetia.artplatform.ui.utils.floatingview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.aldetia.artplatform.ui.utils.floatingview.listener.FloatClickListener;

/**
 * A floating button that can be dragged over the screen. On release it snaps to the nearer side
 * edge; a tap without a drag is reported to the FloatClickListener.
 */
public class FloatRootView extends FrameLayout {

    /**
     * Turned into pixels in moveToEdge, e.g. 8 dp at density 3 gives 24 px.
     */
    private static final int EDGE_MARGIN_DP = 8;

    /**
     * May stay null; performClick then does only the default click handling.
     */
    private FloatClickListener clickListener;
    /**
     * Distance in pixels a finger must travel before the touch counts as a drag rather than a tap.
     */
    private final int touchSlop;
    /**
     * Raw screen coordinates are used because the view itself moves during a drag, so
     * view-relative coordinates would shift under the finger.
     */
    private float downRawX;
    private float downRawY;
    /**
     * View position at the down event; each move sets the position to this plus the raw finger
     * offset.
     */
    private float startX;
    private float startY;
    /**
     * Set at the first move past the slop and cleared only by the next down, so coming back near
     * the start point still counts as a drag.
     */
    private boolean dragging;

    public FloatRootView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setClickable(true);
    }

    void setFloatClickListener(FloatClickListener listener) {
        clickListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true steals every event from the children, such as FloatView's icon and label,
        // so all touches reach onTouchEvent here.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The masked action drops the pointer index, so extra-pointer events fall through to the
        // default branch.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startX = getX();
                startY = getY();
                dragging = false;
                // Stops a running edge snap so it does not fight the new drag and so getX reads
                // where the view is now.
                animate().cancel();
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                // With a slop of 24 px, a move of (10, 20) is 22.4 px and still a tap; (20, 20) is
                // 28.3 px and starts the drag.
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // E.g. parent 1080 wide, view 168, startX 900 and dx 100 gives 1000, clamped
                    // to 912.
                    setX(clamp(startX + dx, 0, parentWidth() - getWidth()));
                    setY(clamp(startY + dy, 0, parentHeight() - getHeight()));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    moveToEdge();
                } else {
                    // Only a touch that never became a drag is reported as a click.
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled touch never clicks, but a drag that was under way still snaps to an
                // edge.
                if (dragging) {
                    moveToEdge();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        // The base call runs any OnClickListener; the FloatClickListener is then told, and true is
        // returned whether or not anyone listened.
        super.performClick();
        if (clickListener != null) {
            clickListener.onClick(this);
        }
        return true;
    }

    /**
     * Snaps to the left or right edge, whichever is nearer to the button's centre.
     */
    void moveToEdge() {
        float margin = EDGE_MARGIN_DP * getResources().getDisplayMetrics().density;
        float centre = getX() + getWidth() / 2f;
        // E.g. parent 1080 wide, view 168, x 700: the centre 784 is past 540, so the target is
        // 1080 - 168 - 24 = 888.
        float targetX = centre < parentWidth() / 2f ? margin : parentWidth() - getWidth() - margin;
        // Only X is animated, over 200 ms; Y stays where the drag left it. The max keeps the
        // target at 0 or more when the parent is narrower than the button plus margin.
        animate().x(Math.max(0, targetX)).setDuration(200).start();
    }

    private int parentWidth() {
        View parent = (View) getParent();
        // Before the view is attached it falls back to the screen width.
        return parent == null ? getResources().getDisplayMetrics().widthPixels : parent.getWidth();
    }

    private int parentHeight() {
        View parent = (View) getParent();
        return parent == null ? getResources().getDisplayMetrics().heightPixels : parent.getHeight();
    }

    private static float clamp(float value, float min, float max) {
        // When the parent is smaller than the view the upper bound is negative, so the view is
        // pinned at 0.
        if (max < min) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }
}
