package com.aldetia.artplatform.ui.test;

/**
 * Result of the photo check of a take-photo question.
 */
public interface TakePhotoCallback {
    void onGoodCallback(String title);

    void onErrorCallback(String title);

    void onGoodCallbackWithoutMQTT();

    void onErrorCallbackWithoutMQTT();
}
