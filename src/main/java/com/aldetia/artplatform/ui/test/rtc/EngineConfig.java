/*
 * Plain mutable holder that checks none of its fields, so an index is only validated when it is
 * used to look up Constants.
 */
package com.aldetia.artplatform.ui.test.rtc;

/**
 * Settings shared by the live screens: the index into Constants.VIDEO_DIMENSIONS, the channel,
 * the three indexes into Constants.VIDEO_MIRROR_MODES and whether video stats are shown.
 */
public class EngineConfig {
    /**
     * Starts at 2, the third entry. A value outside 0 to 5 is stored without complaint and fails
     * only when it is looked up.
     */
    private int mVideoDimenIndex = 2;
    /**
     * Null until setChannelName is called.
     */
    private String mChannelName;
    private boolean mShowVideoStats;
    /**
     * All three mirror indexes default to 0, the first entry of Constants.VIDEO_MIRROR_MODES.
     */
    private int mMirrorLocalIndex;
    private int mMirrorRemoteIndex;
    private int mMirrorEncodeIndex;

    public int getVideoDimenIndex() {
        return mVideoDimenIndex;
    }

    public void setVideoDimenIndex(int index) {
        mVideoDimenIndex = index;
    }

    public String getChannelName() {
        return mChannelName;
    }

    public void setChannelName(String channel) {
        mChannelName = channel;
    }

    public void setIfShowVideoStats(boolean show) {
        mShowVideoStats = show;
    }

    public int getMirrorLocalIndex() {
        return mMirrorLocalIndex;
    }

    public void setMirrorLocalIndex(int index) {
        mMirrorLocalIndex = index;
    }

    public int getMirrorRemoteIndex() {
        return mMirrorRemoteIndex;
    }

    public void setMirrorRemoteIndex(int index) {
        mMirrorRemoteIndex = index;
    }

    public int getMirrorEncodeIndex() {
        return mMirrorEncodeIndex;
    }

    public void setMirrorEncodeIndex(int index) {
        mMirrorEncodeIndex = index;
    }
}
