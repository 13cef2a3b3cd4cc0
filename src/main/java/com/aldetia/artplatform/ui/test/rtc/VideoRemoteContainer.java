package com.aldetia.artplatform.ui.test.rtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

/**
 * The proctors' video. It is hidden while nobody is shown.
 */
public class VideoRemoteContainer extends VideoGridContainer {
    public VideoRemoteContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(View.GONE);
    }

    /**
     * With onlyThisUser every other remote user is taken off first, so just this one is shown.
     */
    public void addUserVideoSurface(int uid, SurfaceView surface, boolean isLocal, boolean isLandscape, boolean onlyThisUser) {
        if (onlyThisUser) {
            removeOthers(uid);
        }
        addUserVideoSurface(uid, surface, isLocal, isLandscape);
        setVisibility(userCount() > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void removeUserVideo(int uid, boolean isLocal) {
        super.removeUserVideo(uid, isLocal);
        setVisibility(userCount() > 0 ? View.VISIBLE : View.GONE);
    }
}
