// Stand-in for the Agora raw-data plug-in's io.agora.advancedvideo.rawdata.MediaDataObserverPlugin
// (fed by native code that can't run on the JVM). There is no camera or microphone, so observers
// get frames only when the app asks for a snapshot: a plain grey frame of the capture size (turned
// upright when the device is held vertically), handed over on a worker thread as the capture thread
// would. Nothing is delivered unless the plug-in is attached through MediaPreProcessing.
package io.agora.advancedvideo.rawdata;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaDataObserverPlugin {
    private static final int CAPTURE_WIDTH = 640;
    private static final int CAPTURE_HEIGHT = 360;
    private static final int VIDEO_BUFFER_SIZE = CAPTURE_WIDTH * CAPTURE_HEIGHT * 3 / 2;
    private static final int AUDIO_BUFFER_SIZE = 2048;

    private static MediaDataObserverPlugin instance;

    public final ByteBuffer byteBufferCapture = ByteBuffer.allocateDirect(VIDEO_BUFFER_SIZE);
    public final ByteBuffer byteBufferAudioRecord = ByteBuffer.allocateDirect(AUDIO_BUFFER_SIZE);
    public volatile boolean isVertically = false;

    private final List<MediaDataVideoObserver> videoObserverList = new CopyOnWriteArrayList<>();
    private final List<MediaDataAudioObserver> audioObserverList = new CopyOnWriteArrayList<>();
    private final Map<Integer, ByteBuffer> decodeBufferList = new ConcurrentHashMap<>();

    public static synchronized MediaDataObserverPlugin the() {
        if (instance == null) {
            instance = new MediaDataObserverPlugin();
        }
        return instance;
    }

    public void addVideoObserver(MediaDataVideoObserver observer) {
        if (!videoObserverList.contains(observer)) {
            videoObserverList.add(observer);
        }
    }

    public void removeVideoObserver(MediaDataVideoObserver observer) {
        videoObserverList.remove(observer);
    }

    public void addAudioObserver(MediaDataAudioObserver observer) {
        if (!audioObserverList.contains(observer)) {
            audioObserverList.add(observer);
        }
    }

    public void removeAudioObserver(MediaDataAudioObserver observer) {
        audioObserverList.remove(observer);
    }

    public void addDecodeBuffer(int uid) {
        decodeBufferList.put(uid, ByteBuffer.allocateDirect(VIDEO_BUFFER_SIZE));
    }

    public void removeDecodeBuffer(int uid) {
        decodeBufferList.remove(uid);
    }

    public void removeAllBuffer() {
        decodeBufferList.clear();
    }

    public void savePersonSnapshot() {
        snapshot(false);
    }

    public void saveFaceSnapshot() {
        snapshot(true);
    }

    private void snapshot(final boolean isFaceDetect) {
        if (!MediaPreProcessing.isAttached(this) || videoObserverList.isEmpty()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap frame = isVertically
                        ? Bitmap.createBitmap(CAPTURE_HEIGHT, CAPTURE_WIDTH, Bitmap.Config.ARGB_8888)
                        : Bitmap.createBitmap(CAPTURE_WIDTH, CAPTURE_HEIGHT, Bitmap.Config.ARGB_8888);
                frame.eraseColor(Color.GRAY);
                for (MediaDataVideoObserver observer : videoObserverList) {
                    if (isFaceDetect) {
                        observer.onSnapShot(frame, true);
                    } else {
                        observer.onPersonSnapShot(frame, false);
                    }
                }
            }
        }, "rawdata-snapshot").start();
    }
}
