package com.aldetia.artplatform.ui.test;

import android.view.View;

/**
 * Stem audio events reported by TestStemView.
 */
public interface SoundPlayCallback {
    void onSoundPlayCallback();

    void onSoundStopCallback();

    void onPlaySoundOnClickedCallback(View view);
}
