/*
 * Callback pair for taps on a play or a stop button, each passed the tapped view.
 */
package com.aldetia.artplatform.ui.test;

import android.view.View;

public interface MultipleAnswerSoundPlayCallback {
    // 播放按钮被点击
    public void onSoundPlayCallback(View view);
    // 停止按钮被点击
    public void onSoundStopCallback(View view);
}
