/*
 * Reports only the keyboard's appearance or disappearance, not its height.
 */
package com.prisanex.ccas.ui.widget;

/**
 * 软键盘显示/隐藏回调，由LayoutHelper在布局高度变化时调用
 */
public interface OnKeyboardChangeListener {

    void onKeyboardShow();

    void onKeyboardHide();
}
