/*
 * Chaining contract: apart from getView, which returns the FloatView, every method returns a
 * FloatingManage, so calls such as icon and toast can be strung together.
 */
package com.aldetia.artplatform.ui.utils.floatingview.listener;

import com.aldetia.artplatform.ui.utils.floatingview.FloatView;
import com.aldetia.artplatform.ui.utils.floatingview.FloatingManage;

/**
 *
 * @desced :为 FloatingManage 提供链式调用支持
 */
public interface IFloatingView {
    public FloatView getView();

    public FloatingManage add();

    public FloatingManage remove();

    public FloatingManage icon(int res);

    public FloatingManage toast(String msg);

    public FloatingManage visibility();
}
