/*
 * Remote user's stats entry: five figures with setters only, which toString joins with the
 * inherited width, height and framerate into five labelled lines.
 */
package com.aldetia.artplatform.ui.test.rtc.stats;

import java.util.Locale;

public class RemoteStatsData extends StatsData {
    private int videoDelay;
    private int audioNetDelay;
    private int audioNetJitter;
    private int audioLoss;
    /**
     * Stored as text, unlike the other figures; %s prints an unset value as null.
     */
    private String audioQuality;

    public void setVideoDelay(int videoDelay) {
        this.videoDelay = videoDelay;
    }

    public void setAudioNetDelay(int audioNetDelay) {
        this.audioNetDelay = audioNetDelay;
    }

    public void setAudioNetJitter(int audioNetJitter) {
        this.audioNetJitter = audioNetJitter;
    }

    public void setAudioLoss(int audioLoss) {
        this.audioLoss = audioLoss;
    }

    public void setAudioQuality(String audioQuality) {
        this.audioQuality = audioQuality;
    }

    @Override
    public String toString() {
        // The three delay figures print with ms, and the loss prints with a literal percent sign
        // via %%.
        return String.format(Locale.getDefault(),
                "远端 %dx%d %dfps\n视频延迟 %dms\n音频 网络延迟/抖动 %dms/%dms\n音频丢包 %d%%\n音质 %s",
                getWidth(), getHeight(), getFramerate(), videoDelay,
                audioNetDelay, audioNetJitter, audioLoss, audioQuality);
    }
}
