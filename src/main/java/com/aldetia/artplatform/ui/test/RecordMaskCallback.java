package com.aldetia.artplatform.ui.test;

/**
 * The candidate has confirmed the position shown by the mask.
 */
public interface RecordMaskCallback {
    void onMaskStandbyCallback();
}
