// Stand-in for the Agora RTC SDK's io.agora.rtc.RtcEngine (the SDK is a native engine that can't run
// on the JVM). It sends and receives no audio or video. It takes the settings the app gives it, and
// it answers joinChannel and leaveChannel with the event-handler callbacks the engine sends, posted
// to the main looper: connecting, connected and onJoinChannelSuccess; then onLeaveChannel and
// disconnected.
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.Random;

public class RtcEngine {
    private static final int ERR_INVALID_ARGUMENT = -2;
    private static final int ERR_JOIN_CHANNEL_REJECTED = -17;
    private static final int CONNECTION_STATE_DISCONNECTED = 1;
    private static final int CONNECTION_STATE_CONNECTING = 2;
    private static final int CONNECTION_STATE_CONNECTED = 3;
    private static final int CONNECTION_CHANGED_CONNECTING = 0;
    private static final int CONNECTION_CHANGED_JOIN_SUCCESS = 1;
    private static final int CONNECTION_CHANGED_LEAVE_CHANNEL = 5;

    private final IRtcEngineEventHandler handler;
    private final Handler callbackThread;
    private String channel;

    private RtcEngine(Context context, IRtcEngineEventHandler handler) {
        this.handler = handler;
        // Callbacks reach the handler on the main thread in this stub, whereas the SDK calls its
        // event handler from a thread of its own, not the UI thread.
        this.callbackThread = new Handler(context.getMainLooper());
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("context and appId are required");
        }
        return new RtcEngine(context.getApplicationContext() != null ? context.getApplicationContext() : context, handler);
    }

    /**
     * Returns a plain SurfaceView that nothing ever draws on; the SDK's renderer view shows the
     * video that is bound to it.
     */
    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    /**
     * This method and the other setters down to switchCamera keep nothing and always return 0,
     * where the SDK applies the setting and can return a negative error code.
     */
    public int setLogFile(String filePath) {
        return 0;
    }

    public int setLogFileSize(int fileSizeInKBytes) {
        return 0;
    }

    public int setLogFilter(int filter) {
        return 0;
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public int enableVideo() {
        return 0;
    }

    public int enableDualStreamMode(boolean enabled) {
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        return 0;
    }

    public int setRecordingAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall) {
        return 0;
    }

    public int setAudioProfile(int profile, int scenario) {
        return 0;
    }

    public int setClientRole(int role) {
        return 0;
    }

    public int setupLocalVideo(VideoCanvas local) {
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        return 0;
    }

    public int switchCamera() {
        return 0;
    }

    /**
     * Only a null or empty path is refused here; nothing plays and no onAudioMixingStateChanged
     * callback follows, unlike the SDK, which reports the mixing state through that callback.
     */
    public int startAudioMixing(String filePath, boolean loopback, boolean replace, int cycle) {
        return filePath == null || filePath.isEmpty() ? ERR_INVALID_ARGUMENT : 0;
    }

    /**
     * A uid of 0 lets the engine pick one. Joining again before leaving is rejected.
     */
    public synchronized int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        // The token and optionalInfo are ignored in this stub, so every join with a non-empty
        // channel name succeeds, while the SDK checks the token and can fail the join.
        if (channelName == null || channelName.isEmpty()) {
            return ERR_INVALID_ARGUMENT;
        }
        if (channel != null) {
            return ERR_JOIN_CHANNEL_REJECTED;
        }
        channel = channelName;
        final String joined = channelName;
        final int uid = optionalUid != 0 ? optionalUid : 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
        final long start = SystemClock.elapsedRealtime();
        callbackThread.post(new Runnable() {
            @Override
            public void run() {
                handler.onConnectionStateChanged(CONNECTION_STATE_CONNECTING, CONNECTION_CHANGED_CONNECTING);
                handler.onConnectionStateChanged(CONNECTION_STATE_CONNECTED, CONNECTION_CHANGED_JOIN_SUCCESS);
                handler.onJoinChannelSuccess(joined, uid, (int) (SystemClock.elapsedRealtime() - start));
            }
        });
        return 0;
    }

    public synchronized int leaveChannel() {
        if (channel == null) {
            return 0;
        }
        channel = null;
        callbackThread.post(new Runnable() {
            @Override
            public void run() {
                handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats());
                handler.onConnectionStateChanged(CONNECTION_STATE_DISCONNECTED, CONNECTION_CHANGED_LEAVE_CHANNEL);
            }
        });
        return 0;
    }
}
