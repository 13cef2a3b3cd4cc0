// Stand-in for Mp3Recorder of mp3recorderlib (com.ibbhub.mp3recorderlib), which no registry serves
// (the original encodes MP3 with a native LAME build). Records the microphone with the platform's
// android.media.MediaRecorder into the given path as AAC in an ADTS stream (no MP3 encoder is
// available), which MediaPlayer / MediaExtractor play whatever the file's extension. The input
// level is reported to the AudioRecordListener every 100 ms on the main looper.
package com.ibbhub.mp3recorderlib;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ibbhub.mp3recorderlib.listener.AudioRecordListener;

public class Mp3Recorder implements IAudioRecorder {

    private static final String TAG = "Mp3Recorder";
    private static final long VOLUME_INTERVAL_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioRecordListener listener;
    private MediaRecorder recorder;

    private final Runnable volumeTask = new Runnable() {
        @Override
        public void run() {
            MediaRecorder current = recorder;
            if (current == null) {
                return;
            }
            AudioRecordListener target = listener;
            if (target != null) {
                try {
                    int amplitude = current.getMaxAmplitude();
                    int db = amplitude > 1 ? (int) Math.round(20 * Math.log10(amplitude)) : 0;
                    target.onGetVolume(db);
                } catch (RuntimeException e) {
                    Log.w(TAG, "Cannot read amplitude", e);
                }
            }
            handler.postDelayed(this, VOLUME_INTERVAL_MS);
        }
    };

    @Override
    public void setAudioListener(AudioRecordListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void start(String filePath) {
        stop();
        MediaRecorder next = new MediaRecorder();
        try {
            next.setAudioSource(MediaRecorder.AudioSource.MIC);
            next.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            next.setAudioChannels(1);
            next.setAudioSamplingRate(44100);
            next.setAudioEncodingBitRate(96000);
            next.setOutputFile(filePath);
            next.prepare();
            next.start();
            recorder = next;
            handler.postDelayed(volumeTask, VOLUME_INTERVAL_MS);
        } catch (Exception e) {
            Log.e(TAG, "Cannot record to " + filePath, e);
            next.release();
        }
    }

    @Override
    public synchronized void stop() {
        handler.removeCallbacks(volumeTask);
        MediaRecorder current = recorder;
        recorder = null;
        if (current == null) {
            return;
        }
        try {
            current.stop();
        } catch (RuntimeException e) {
            // stop() throws when nothing was recorded yet; the file is then left empty.
            Log.w(TAG, "Recording stopped before any audio was captured", e);
        } finally {
            current.release();
        }
    }
}
