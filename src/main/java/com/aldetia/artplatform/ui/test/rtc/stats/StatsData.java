package com.aldetia.artplatform.ui.test.rtc.stats;

/**
 * Video figures common to the local and remote entries. toString gives the text shown over the
 * user's video.
 */
public abstract class StatsData {
    private int width;
    private int height;
    private int framerate;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getFramerate() {
        return framerate;
    }

    public void setFramerate(int framerate) {
        this.framerate = framerate;
    }
}
