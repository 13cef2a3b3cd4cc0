// Stand-in for the Agora raw-data plug-in's io.agora.advancedvideo.rawdata.MediaPreProcessing (native
// code that can't run on the JVM): it keeps the plug-in and the buffers the app attaches until
// releasePoint. Only an attached plug-in gets frames.
package io.agora.advancedvideo.rawdata;

import java.nio.ByteBuffer;

public class MediaPreProcessing {
    private static MediaDataObserverPlugin callback;
    private static ByteBuffer videoCaptureByteBuffer;
    private static ByteBuffer audioRecordByteBuffer;

    public static synchronized void setCallback(MediaDataObserverPlugin plugin) {
        callback = plugin;
    }

    public static synchronized void setVideoCaptureByteBuffer(ByteBuffer byteBuffer) {
        videoCaptureByteBuffer = byteBuffer;
    }

    public static synchronized void setAudioRecordByteBuffer(ByteBuffer byteBuffer) {
        audioRecordByteBuffer = byteBuffer;
    }

    public static synchronized void releasePoint() {
        callback = null;
        videoCaptureByteBuffer = null;
        audioRecordByteBuffer = null;
    }

    static synchronized boolean isAttached(MediaDataObserverPlugin plugin) {
        return callback == plugin && videoCaptureByteBuffer != null;
    }
}
