package com.aldetia.artplatform.ui.utils.audio.audio;

/**
 * Events of an MP3RadioStreamPlayer, delivered on the main looper.
 */
public interface MP3RadioStreamDelegate {
    void onRadioPlayerPlaybackStarted(MP3RadioStreamPlayer player);

    void onRadioPlayerStopped(MP3RadioStreamPlayer player);

    void onRadioPlayerError(MP3RadioStreamPlayer player);

    void onRadioPlayerBuffering(MP3RadioStreamPlayer player);
}
