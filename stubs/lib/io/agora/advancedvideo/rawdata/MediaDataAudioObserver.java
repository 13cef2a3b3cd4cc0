// Stand-in for the Agora raw-data plug-in's io.agora.advancedvideo.rawdata.MediaDataAudioObserver
// (the plug-in is native code that can't run on the JVM): the audio frame callbacks the app implements.
package io.agora.advancedvideo.rawdata;

public interface MediaDataAudioObserver {
    void onRecordAudioFrame(byte[] data, int audioFrameType, int samples, int bytesPerSample, int channels, int samplesPerSec, long renderTimeMs, int bufferLength);

    void onPlaybackAudioFrame(byte[] data, int sampleCount, int bytesPerSample, int channels, int samplesPerSec, int type, long presentationTimeMs, int bufferLength);

    void onPlaybackAudioFrameBeforeMixing(int uid, byte[] data, int sampleCount, int bytesPerSample, int channels, int samplesPerSec, int type, long presentationTimeMs, int bufferLength);

    void onMixedAudioFrame(byte[] data, int sampleCount, int bytesPerSample, int channels, int samplesPerSec, int type, long presentationTimeMs, int bufferLength);
}
