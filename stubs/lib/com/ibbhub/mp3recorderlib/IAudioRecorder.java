// Stand-in for mp3recorderlib (com.ibbhub.mp3recorderlib), which no registry serves: the recorder
// interface the app holds.
package com.ibbhub.mp3recorderlib;

import com.ibbhub.mp3recorderlib.listener.AudioRecordListener;

public interface IAudioRecorder {

    void setAudioListener(AudioRecordListener listener);

    void start(String filePath);

    void stop();
}
