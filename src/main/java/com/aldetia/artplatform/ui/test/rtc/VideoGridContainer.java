/*
 * Keeps two structures in step: mUidList holds the display order of user keys, and mUserViewList
 * maps each key to a cell wrapping the surface and a stats TextView. Each add or remove updates
 * both, along with the user's StatsManager entry, then requestGridLayout rebuilds every row. As
 * its own Runnable, run refreshes the stats text and reposts itself on the main-thread handler.
 */
package com.aldetia.artplatform.ui.test.rtc;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldetia.artplatform.ui.test.rtc.stats.StatsData;
import com.aldetia.artplatform.ui.test.rtc.stats.StatsManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows up to four users' video in a grid: one user fills the view, two sit side by side in
 * landscape and one above the other in portrait, three or four make two columns. The local user
 * is always first. While stats are on, each video carries its stats text, refreshed every 2 s.
 */
public class VideoGridContainer extends LinearLayout implements Runnable {
    private static final int MAX_USER = 4;
    private static final int STATS_REFRESH_INTERVAL = 2000;
    private static final int STAT_TEXT_SIZE = 10;

    private final SparseArray<FrameLayout> mUserViewList = new SparseArray<>(MAX_USER);
    private final List<Integer> mUidList = new ArrayList<>(MAX_USER);
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private StatsManager mStatsManager;
    private boolean mLandscape;

    public VideoGridContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setStatsManager(StatsManager manager) {
        mStatsManager = manager;
    }

    /**
     * The local user is kept under uid 0 whatever uid is passed. A user already shown is replaced;
     * a fifth user is not shown.
     */
    public void addUserVideoSurface(int uid, SurfaceView surface, boolean isLocal, boolean isLandscape) {
        if (surface == null) {
            return;
        }
        // Example: a local surface passed with uid 1234 is stored under 0, so removeUserVideo with
        // any uid and isLocal true finds it.
        int key = isLocal ? 0 : uid;
        mLandscape = isLandscape;
        // Removing first frees this key's own slot, so the cap below counts only other users.
        mUidList.remove(Integer.valueOf(key));
        mUserViewList.remove(key);
        if (mUidList.size() >= MAX_USER) {
            return;
        }
        if (isLocal) {
            mUidList.add(0, key);
        } else {
            mUidList.add(key);
        }
        mUserViewList.put(key, createVideoView(surface));
        if (mStatsManager != null) {
            // addUserStats does nothing while stats are off, so users shown before stats were
            // turned on get no entry until they are added again.
            mStatsManager.addUserStats(key, isLocal);
            if (mStatsManager.isEnabled()) {
                // Removing before posting leaves one pending refresh, so several adds do not start
                // parallel loops.
                mHandler.removeCallbacks(this);
                mHandler.post(this);
            }
        }
        requestGridLayout();
    }

    public void removeUserVideo(int uid, boolean isLocal) {
        int key = isLocal ? 0 : uid;
        // remove(Integer) removes by value, not by index; an unknown key returns false and changes
        // nothing.
        if (!mUidList.remove(Integer.valueOf(key))) {
            return;
        }
        mUserViewList.remove(key);
        if (mStatsManager != null) {
            mStatsManager.removeUserStats(key);
        }
        requestGridLayout();
        if (mUidList.isEmpty()) {
            mHandler.removeCallbacks(this);
        }
    }

    protected int userCount() {
        return mUidList.size();
    }

    /**
     * Loops over a copy because removeUserVideo shrinks mUidList; key 0, the local user, always
     * stays.
     */
    protected void removeOthers(int keepUid) {
        for (int uid : new ArrayList<>(mUidList)) {
            if (uid != keepUid && uid != 0) {
                removeUserVideo(uid, false);
            }
        }
    }

    private FrameLayout createVideoView(SurfaceView surface) {
        FrameLayout layout = new FrameLayout(getContext());
        // A view can have only one parent, so a surface still attached elsewhere is detached
        // before it is added here.
        if (surface.getParent() != null) {
            ((ViewGroup) surface.getParent()).removeView(surface);
        }
        layout.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TextView text = new TextView(getContext());
        text.setTextColor(Color.WHITE);
        text.setTextSize(STAT_TEXT_SIZE);
        // Hidden until run finds stats for this user; it must stay child 1, after the surface,
        // since run reads it by that index.
        text.setVisibility(View.GONE);
        layout.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.START | Gravity.BOTTOM));
        return layout;
    }

    private void requestGridLayout() {
        for (int i = 0; i < mUserViewList.size(); i++) {
            View view = mUserViewList.valueAt(i);
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }
        removeAllViews();
        int size = mUidList.size();
        // Worked values: 1 user gives 1 column; 2 users give 1 column and two rows in portrait, or
        // 2 columns and one row in landscape; 3 give rows of 2 and 1; 4 give two full rows.
        int columns = size > 2 || (size == 2 && mLandscape) ? 2 : 1;
        LinearLayout row = null;
        for (int i = 0; i < size; i++) {
            if (i % columns == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            }
            // Width 0 with weight 1 splits each row evenly, so the lone third cell fills its row's
            // whole width.
            row.addView(mUserViewList.get(mUidList.get(i)), new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }

    @Override
    public void run() {
        // Returning without reposting ends the loop; the next add while stats are on starts it
        // again.
        if (mStatsManager == null || !mStatsManager.isEnabled() || mUidList.isEmpty()) {
            return;
        }
        for (int uid : mUidList) {
            TextView text = (TextView) mUserViewList.get(uid).getChildAt(1);
            StatsData data = mStatsManager.getStatsData(uid);
            if (data != null) {
                text.setText(data.toString());
                text.setVisibility(View.VISIBLE);
            }
        }
        mHandler.postDelayed(this, STATS_REFRESH_INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeCallbacks(this);
    }
}
