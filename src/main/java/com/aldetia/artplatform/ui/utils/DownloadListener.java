package com.aldetia.artplatform.ui.utils;

/**
 * Progress of a file download. Implementers are called from the download thread.
 */
public interface DownloadListener {

    void onDownloading(int progress);

    void onDownloadFailed();

    void onDownloadSuccess();
}
