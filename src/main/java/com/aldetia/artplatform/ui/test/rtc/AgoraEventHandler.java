/*
 * Forwards engine callbacks to every screen that implements EventHandler. Screens join with
 * addHandler and leave with removeHandler. Each override takes a snapshot through handlers() and
 * calls the same-named method on each screen in it. The list is the only shared state, and every
 * access to it goes through a method locked on this object. Registration from one thread therefore
 * cannot race with callbacks arriving on another.
 */
package com.aldetia.artplatform.ui.test.rtc;

import java.util.ArrayList;
import java.util.List;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * The one handler given to RtcEngine.create. Every event goes to each registered screen, in the
 * order they registered. The list is copied before each event, so a screen may remove itself
 * while handling one.
 */
public class AgoraEventHandler extends IRtcEngineEventHandler {
    /**
     * Keeps registration order, and each entry appears at most once because addHandler checks
     * contains, which compares with equals.
     */
    private final List<EventHandler> mHandler = new ArrayList<>();

    public synchronized void addHandler(EventHandler handler) {
        // Adding the same screen a second time is ignored, so it still gets each event once, and a
        // single removeHandler drops it entirely.
        if (!mHandler.contains(handler)) {
            mHandler.add(handler);
        }
    }

    public synchronized void removeHandler(EventHandler handler) {
        // Removing a handler that was never added leaves the list unchanged.
        mHandler.remove(handler);
    }

    /**
     * The copy is made under the same lock as add and remove, so it never sees a half-done change.
     * Delivery then runs outside the lock, so a slow screen callback does not hold up registration
     * from other threads.
     */
    private synchronized List<EventHandler> handlers() {
        return new ArrayList<>(mHandler);
    }

    @Override
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
        // The loop walks the snapshot. A screen added during it first hears the next event, and a
        // screen removed during it still gets this one.
        for (EventHandler handler : handlers()) {
            // An exception thrown by one screen ends the loop, so screens later in the list miss
            // that event.
            handler.onJoinChannelSuccess(channel, uid, elapsed);
        }
    }

    @Override
    public void onLeaveChannel(RtcStats stats) {
        for (EventHandler handler : handlers()) {
            handler.onLeaveChannel(stats);
        }
    }

    @Override
    public void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed) {
        for (EventHandler handler : handlers()) {
            handler.onFirstRemoteVideoDecoded(uid, width, height, elapsed);
        }
    }

    @Override
    public void onUserJoined(int uid, int elapsed) {
        for (EventHandler handler : handlers()) {
            handler.onUserJoined(uid, elapsed);
        }
    }

    @Override
    public void onUserOffline(int uid, int reason) {
        for (EventHandler handler : handlers()) {
            handler.onUserOffline(uid, reason);
        }
    }

    @Override
    public void onLocalVideoStats(LocalVideoStats stats) {
        for (EventHandler handler : handlers()) {
            handler.onLocalVideoStats(stats);
        }
    }

    @Override
    public void onRtcStats(RtcStats stats) {
        for (EventHandler handler : handlers()) {
            handler.onRtcStats(stats);
        }
    }

    @Override
    public void onNetworkQuality(int uid, int txQuality, int rxQuality) {
        for (EventHandler handler : handlers()) {
            handler.onNetworkQuality(uid, txQuality, rxQuality);
        }
    }

    @Override
    public void onRemoteVideoStats(RemoteVideoStats stats) {
        for (EventHandler handler : handlers()) {
            handler.onRemoteVideoStats(stats);
        }
    }

    @Override
    public void onRemoteAudioStats(RemoteAudioStats stats) {
        for (EventHandler handler : handlers()) {
            handler.onRemoteAudioStats(stats);
        }
    }

    /**
     * Screens that do not override this get the empty default body from EventHandler.
     */
    @Override
    public void onLastmileQuality(int quality) {
        for (EventHandler handler : handlers()) {
            handler.onLastmileQuality(quality);
        }
    }

    @Override
    public void onLastmileProbeResult(LastmileProbeResult result) {
        for (EventHandler handler : handlers()) {
            handler.onLastmileProbeResult(result);
        }
    }

    @Override
    public void onError(int err) {
        for (EventHandler handler : handlers()) {
            handler.onError(err);
        }
    }

    @Override
    public void onConnectionStateChanged(int state, int reason) {
        for (EventHandler handler : handlers()) {
            handler.onConnectionStateChanged(state, reason);
        }
    }

    @Override
    public void onConnectionLost() {
        for (EventHandler handler : handlers()) {
            handler.onConnectionLost();
        }
    }

    @Override
    public void onAudioMixingStateChanged(int state, int errorCode) {
        for (EventHandler handler : handlers()) {
            handler.onAudioMixingStateChanged(state, errorCode);
        }
    }
}
