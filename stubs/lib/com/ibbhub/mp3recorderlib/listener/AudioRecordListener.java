// Stand-in for mp3recorderlib (com.ibbhub.mp3recorderlib), which no registry serves: receives the
// input level while recording.
package com.ibbhub.mp3recorderlib.listener;

public interface AudioRecordListener {

    /**
     * Level of the last interval, 0..90 (20·log10 of the peak amplitude; not calibrated dB).
     */
    void onGetVolume(int db);
}
