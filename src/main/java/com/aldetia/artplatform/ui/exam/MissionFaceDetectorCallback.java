/*
 * Single hook the face detection step calls once it finishes.
 */
package com.aldetia.artplatform.ui.exam;

public interface MissionFaceDetectorCallback {
    void onFaceDetectorFinishCallback();
}
