/*
 * Fades the image while it is pressed, using the ex_alpha XML attribute, which defaults to 255
 * (fully opaque). refreshDrawableState asks for a redraw when alpha is partial. onDraw then wraps
 * the normal image drawing in a layer whose alpha isViewPressed picks. A bitmap passed to
 * setImageBitmap is remembered, so that a recycled one is skipped instead of drawn.
 */
package com.prisanex.ccas.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.prisanex.ccas.R;

/**
 * 扩展ImageView，使支持XML自定义
 *
 * @see #alpha
 */
public class ExImageView extends ImageView {
    // 按下时的透明度
    private int alpha;
    /**
     * Last bitmap given to setImageBitmap; setImageResource sets it back to null, so the recycled
     * check in onDraw applies only to bitmaps.
     */
    private Bitmap bitmap;

    public ExImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ExImageView);
        alpha = typedArray.getInt(R.styleable.ExImageView_ex_alpha, 255);// 默认透明度
        typedArray.recycle();
    }

    @Override
    public void setImageResource(int resId) {
        this.bitmap = null;
        super.setImageResource(resId);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        this.bitmap = bm;
        super.setImageBitmap(bm);
    }

    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();

        // A redraw is requested only for an alpha strictly between 0 and 255; at 0 or 255 state
        // changes trigger no extra redraw here.
        if (alpha > 0 && alpha < 255)
            invalidate();// 触发onDraw
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // bitmap已被回收时不再绘制
        if (null != bitmap && bitmap.isRecycled())
            return;

        int layerID;
        // A pressed, enabled view draws into a layer at the configured alpha, otherwise into a
        // fully opaque one, so both cases share one save/restore.
        if (isViewPressed())
            layerID = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), alpha, Canvas.ALL_SAVE_FLAG);
        else
            layerID = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), 255, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);
        canvas.restoreToCount(layerID);
    }

    /**
     * 判断ImageView当前状态是否为按下
     */
    private boolean isViewPressed() {
        int[] drawableState = getDrawableState();
        for (int state : drawableState) {
            // The pressed state counts only while the view is enabled, so a disabled view never
            // fades.
            if (state == android.R.attr.state_pressed)
                return isEnabled();
        }
        return false;
    }

}
