/*
 * Callback that receives the floating root view when a click on it is reported.
 */
package com.aldetia.artplatform.ui.utils.floatingview.listener;

import com.aldetia.artplatform.ui.utils.floatingview.FloatRootView;

/**
 *
 * @desced :悬浮点击监听
 */
public interface FloatClickListener {

    public void onClick(FloatRootView layout);

}
