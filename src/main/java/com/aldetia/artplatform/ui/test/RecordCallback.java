package com.aldetia.artplatform.ui.test;

/**
 * End of a recording made for a video question.
 */
public interface RecordCallback {
    void onUsbRecordFinishedCallback();

    void onRecordStopCallback();
}
