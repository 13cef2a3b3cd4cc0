/*
 * Single hook that LiveFinishBGView calls when forward is tapped on its last page.
 */
package com.aldetia.artplatform.ui.test;

public interface LiveFinishCallback {
    // 完成
    void onFinishCallback();
}
