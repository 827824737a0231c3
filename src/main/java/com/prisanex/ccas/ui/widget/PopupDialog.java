/*
 * Configures the dialog's window entirely in the constructor; only its screen position can change
 * later.
 */
package com.prisanex.ccas.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * 弹出对话框：无标题、透明背景，内容为调用方给出的View
 */
public class PopupDialog extends Dialog {

    public PopupDialog(Context context, View contentView) {
        super(context);
        // Must come before setContentView; requesting a window feature after content is added
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(contentView);
        Window window = getWindow();
        // Removes the default dialog frame so only the content view's own background shows.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    // 设置对话框在屏幕中的位置，如Gravity.BOTTOM
    public void setGravity(int gravity) {
        // Reads and writes back the current attributes so only gravity changes.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.gravity = gravity;
        getWindow().setAttributes(params);
    }
}
