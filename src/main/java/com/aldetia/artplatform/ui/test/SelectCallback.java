package com.aldetia.artplatform.ui.test;

/**
 * Taps in the list of recorded takes: choose one as the answer, or play it.
 */
public interface SelectCallback {
    void onSelectCallback(String videoName, int position);

    void onSelectPlayVideoCallback(String videoName);
}
