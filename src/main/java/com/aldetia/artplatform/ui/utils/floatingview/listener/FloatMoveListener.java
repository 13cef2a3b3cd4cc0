/*
 * Callback that receives the floating root view each time a move is reported.
 */
package com.aldetia.artplatform.ui.utils.floatingview.listener;

import com.aldetia.artplatform.ui.utils.floatingview.FloatRootView;

/**
 *
 * @desced :悬浮移动监听
 */
public interface FloatMoveListener {

    public void onMove(FloatRootView floatView);

}
