/*
 * Lets a FrameLayout size its children from percentage attributes in XML by passing them through a
 * LayoutHelper. During inflation, generateLayoutParams stores a child's attribute strings under
 * its params' hash code, and addView then attaches them to the child under that same key. Each
 * onMeasure lets the helper learn the content width and apply any pending values.
 */
package com.prisanex.ccas.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 扩展FrameLayout，使支持XML自定义
 */
public class ExFrameLayout extends FrameLayout {

    private LayoutHelper layoutHelper;

    public ExFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutHelper = new LayoutHelper(context);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        LayoutParams params = super.generateLayoutParams(attrs);
        // Keyed by params.hashCode(), so addView must receive this same params object for the
        // stored attributes to be found.
        layoutHelper.generateLayoutParams(params.hashCode(), attrs);
        return params;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        layoutHelper.addView(params.hashCode(), child);
        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs before super.onMeasure so that changed sizes, margins and padding count in this
        // same measure pass.
        layoutHelper.onMeasure(this, widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnKeyboardChangeListener(OnKeyboardChangeListener listener) {
        layoutHelper.setOnKeyboardChangeListener(listener);
    }

}
