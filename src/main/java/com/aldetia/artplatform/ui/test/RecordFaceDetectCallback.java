package com.aldetia.artplatform.ui.test;

/**
 * Steps of the face check before a recording. The last two may arrive on a timer thread.
 */
public interface RecordFaceDetectCallback {
    void onFaceDetectStartCallback();

    void onFaceDetectCantSkipCallback();

    void onFaceDetectSkipCallback();
}
