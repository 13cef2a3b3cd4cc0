/*
 * Local user's stats entry: nine figures with setters but no getters, so toString is their only
 * reader. It joins them with the inherited width, height and framerate into the text drawn over
 * the local video.
 */
package com.aldetia.artplatform.ui.test.rtc.stats;

import java.util.Locale;

public class LocalStatsData extends StatsData {
    private int lastMileDelay;
    private int videoSendBitrate;
    private int videoRecvBitrate;
    private int audioSendBitrate;
    private int audioRecvBitrate;
    private double cpuApp;
    private double cpuTotal;
    private int sendLoss;
    private int recvLoss;

    public void setLastMileDelay(int lastMileDelay) {
        this.lastMileDelay = lastMileDelay;
    }

    public void setVideoSendBitrate(int videoSendBitrate) {
        this.videoSendBitrate = videoSendBitrate;
    }

    public void setVideoRecvBitrate(int videoRecvBitrate) {
        this.videoRecvBitrate = videoRecvBitrate;
    }

    public void setAudioSendBitrate(int audioSendBitrate) {
        this.audioSendBitrate = audioSendBitrate;
    }

    public void setAudioRecvBitrate(int audioRecvBitrate) {
        this.audioRecvBitrate = audioRecvBitrate;
    }

    public void setCpuApp(double cpuApp) {
        this.cpuApp = cpuApp;
    }

    public void setCpuTotal(double cpuTotal) {
        this.cpuTotal = cpuTotal;
    }

    public void setSendLoss(int sendLoss) {
        this.sendLoss = sendLoss;
    }

    public void setRecvLoss(int recvLoss) {
        this.recvLoss = recvLoss;
    }

    @Override
    public String toString() {
        // Six lines with Chinese labels; %% prints a literal percent sign, and %.1f rounds each
        // CPU figure to one decimal, e.g. 12.345 shows as 12.3. The default locale picks the
        // digits and decimal mark.
        return String.format(Locale.getDefault(),
                "本地 %dx%d %dfps\n延迟 %dms\n视频 发送/接收 %d/%dkbps\n音频 发送/接收 %d/%dkbps\nCPU 应用/总计 %.1f%%/%.1f%%\n丢包 发送/接收 %d%%/%d%%",
                getWidth(), getHeight(), getFramerate(), lastMileDelay,
                videoSendBitrate, videoRecvBitrate, audioSendBitrate, audioRecvBitrate,
                cpuApp, cpuTotal, sendLoss, recvLoss);
    }
}
