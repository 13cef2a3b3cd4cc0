/*
 * Callback contract between AgoraEventHandler and screens. Each method mirrors an
 * IRtcEngineEventHandler callback with the same arguments, and a screen implements it and then
 * registers with addHandler.
 */
package com.aldetia.artplatform.ui.test.rtc;

import io.agora.rtc.IRtcEngineEventHandler;

/**
 * Engine events that AgoraEventHandler hands on to each registered screen. The three with a
 * default body matter only to screens that override them.
 */
public interface EventHandler {
    /**
     * Each method runs on whatever thread delivered the event to AgoraEventHandler, which forwards
     * it without switching threads, so implementations that update views must account for that.
     */
    void onFirstRemoteVideoDecoded(int uid, int width, int height, int elapsed);

    void onJoinChannelSuccess(String channel, int uid, int elapsed);

    default void onLeaveChannel(IRtcEngineEventHandler.RtcStats stats) {
    }

    void onUserJoined(int uid, int elapsed);

    void onUserOffline(int uid, int reason);

    /**
     * The stats types are the engine's own nested classes, passed through exactly as received.
     */
    void onLocalVideoStats(IRtcEngineEventHandler.LocalVideoStats stats);

    void onRtcStats(IRtcEngineEventHandler.RtcStats stats);

    void onNetworkQuality(int uid, int txQuality, int rxQuality);

    void onRemoteVideoStats(IRtcEngineEventHandler.RemoteVideoStats stats);

    void onRemoteAudioStats(IRtcEngineEventHandler.RemoteAudioStats stats);

    void onError(int err);

    void onConnectionStateChanged(int state, int reason);

    void onConnectionLost();

    void onAudioMixingStateChanged(int state, int errorCode);

    default void onLastmileQuality(int quality) {
    }

    default void onLastmileProbeResult(IRtcEngineEventHandler.LastmileProbeResult result) {
    }
}
