/*
 * Two outcomes: onSuccess with no data, or onFailure carrying a message.
 */
package com.aldetia.artplatform.ui.utils;

/**
 * Result of OSSUtils.validateFileExistWithRetry.
 */
public interface FileExistCallback {

    void onSuccess();

    void onFailure(String message);
}
