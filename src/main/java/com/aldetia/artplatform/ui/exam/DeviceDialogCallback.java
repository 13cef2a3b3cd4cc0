/*
 * Single-method callback that is notified with an int when a finish event occurs.
 */
package com.aldetia.artplatform.ui.exam;

public interface DeviceDialogCallback {
     void onFinishCallback(int from);
}
