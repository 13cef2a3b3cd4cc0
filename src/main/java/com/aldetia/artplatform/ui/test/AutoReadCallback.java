package com.aldetia.artplatform.ui.test;

/**
 * Start and end of the stem read aloud by AutoReadText.
 */
public interface AutoReadCallback {
    void onAutoReadPlayCallback();

    void onAutoReadStopCallback();
}
