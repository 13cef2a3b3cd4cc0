package com.aldetia.artplatform.ui.exam;

/**
 * Progress of the paper download that DownloadBackgroundService runs.
 */
public interface DownloadBackgroundCallback {
    void onDownloadingCallback(int progress, int total);

    void onDownloadingOnFailureCallback();

    void onDownloadingFinishCallback();

    // Bytes received during the speed test.
    void onDownloadingSpeedTestCallback(int bytes);
}
