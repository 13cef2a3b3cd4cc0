package com.aldetia.artplatform.ui.exam;

/**
 * Called when the user closes the download progress dialog.
 */
public interface DownloadDialogCallback {
    void onDownloadCancelCallback();
}
