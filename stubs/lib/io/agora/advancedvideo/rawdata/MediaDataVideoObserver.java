// Stand-in for the Agora raw-data plug-in's io.agora.advancedvideo.rawdata.MediaDataVideoObserver
// (the plug-in is native code that can't run on the JVM): the video frame and snapshot callbacks the
// app implements.
package io.agora.advancedvideo.rawdata;

import android.graphics.Bitmap;

public interface MediaDataVideoObserver {
    void onCaptureVideoFrame(byte[] data, int frameType, int width, int height, int bufferLength, int yStride, int uStride, int vStride, int rotation, long renderTimeMs);

    void onRenderVideoFrame(int uid, byte[] data, int type, int width, int height, int format, int channel, int rotation, int mirror, int tinyBufferUsed, long presentationTimeMs);

    void onPreEncodeVideoFrame(byte[] data, int type, int width, int height, int format, int channel, int rotation, int mirror, int renderTimeMs, long presentationTimeMs);

    void onSnapShot(Bitmap bitmap, Boolean isFaceDetect);

    void onPersonSnapShot(Bitmap bitmap, Boolean isFaceDetect);
}
