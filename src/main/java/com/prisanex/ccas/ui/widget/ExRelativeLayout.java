/*
 * Lets a RelativeLayout size its children from percentage XML attributes via a LayoutHelper.
 * Attributes parsed in generateLayoutParams are stored under the params' hash code and moved onto
 * the child in addView. Each onMeasure lets the helper apply them, and report keyboard changes,
 * before RelativeLayout's own measure.
 */
package com.prisanex.ccas.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * 扩展RelativeLayout，使支持XML自定义
 */
public class ExRelativeLayout extends RelativeLayout {

    private LayoutHelper layoutHelper;

    public ExRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        layoutHelper = new LayoutHelper(context);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        LayoutParams params = super.generateLayoutParams(attrs);
        // Only the hash code links this call to the later addView of the child that uses these
        // params.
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
        // Called ahead of super.onMeasure so resized params already apply in this pass.
        layoutHelper.onMeasure(this, widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnKeyboardChangeListener(OnKeyboardChangeListener listener) {
        layoutHelper.setOnKeyboardChangeListener(listener);
    }

}
