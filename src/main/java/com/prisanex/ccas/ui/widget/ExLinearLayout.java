/*
 * Lets a LinearLayout size its children from percentage XML attributes through a LayoutHelper.
 * Inflation calls generateLayoutParams, which parses a child's attributes under its params' hash
 * code. addView then attaches them to the child, and onMeasure has the helper fix the content
 * width and apply them before LinearLayout measures.
 */
package com.prisanex.ccas.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * 扩展LinearLayout，使支持XML自定义
 */
public class ExLinearLayout extends LinearLayout {

    private LayoutHelper layoutHelper;

    public ExLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutHelper = new LayoutHelper(context);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        LayoutParams params = super.generateLayoutParams(attrs);
        // Stored by hash code; the entry is claimed only when addView later gets the same params
        // object.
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
        // The helper runs first so the new layout params and padding are in place when
        // LinearLayout measures its children.
        layoutHelper.onMeasure(this, widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnKeyboardChangeListener(OnKeyboardChangeListener listener) {
        layoutHelper.setOnKeyboardChangeListener(listener);
    }

}
