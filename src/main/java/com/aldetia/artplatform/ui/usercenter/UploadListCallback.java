/*
 * Progress callbacks for an upload (bytes sent, total size, URL), then completion.
 */
package com.aldetia.artplatform.ui.usercenter;

public interface UploadListCallback {
    void onUploadingCallback(long v, long fz, String furl);
    void onUploadFinishedCallback(String furl);
}
