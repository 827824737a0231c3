/*
 * Draws a round close button with a white X over its TextView content, and gives it a pressed look
 * while a finger is on it. Touch events flip mIsPressedState and request a redraw, and onDraw
 * picks its fill and shadow colours from that flag. The centre, radius and padding are worked out
 * lazily on the first draw from the layout params or the measured size. destroyDrawingCache drops
 * the paint and path, so the next draw sets them up again.
 */
package com.zz.sdk.core.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zz.sdk.framework.utils.DrawUtils;

/**
 * 关闭按钮
 */
public class CloseView extends TextView {

    /*
     * 当前padding距离
     */
    private int mPadding = 2;

    /*
     * 画笔
     */
    private Paint mPaint;
    /*
     * 绘制过滤器
     */
    private PaintFlagsDrawFilter mPaintFlagsDrawFilter;
    /*
     * 绘制路径
     */
    private Path mPath;

    /*
     * 圆形X坐标
     */
    private float mCenterX;
    /*
     * 圆形Y坐标
     */
    private float mCenterY;
    /*
     * 半径
     */
    private float mRadius;

    /*
     * 点击状态
     */
    private boolean mIsPressedState = false;

    public CloseView(Context context) {
        this(context, null);
    }

    public CloseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CloseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Runs from onDraw only while mPaint is null, so the size must be known by the first draw. An
     * explicit positive width or height in the layout params wins over the measured size.
     */
    private void initData() {
        // 初始化画笔
        mPaint = new Paint();
        mPaint.setAntiAlias(true); // 抗锯齿

        // 需要绘制到的宽高
        int mDrawWidth;
        int mDrawHeight;
        ViewGroup.LayoutParams mLayoutParams = getLayoutParams();
        if (mLayoutParams != null && mLayoutParams.width > 0) {
            mDrawWidth = mLayoutParams.width;
        } else {
            mDrawWidth = getMeasuredWidth();
        }
        if (mLayoutParams != null && mLayoutParams.height > 0) {
            mDrawHeight = mLayoutParams.height;
        } else {
            mDrawHeight = getMeasuredHeight();
        }
        mCenterX = mDrawWidth / 2.f; // 圆心X自适应布局
        mCenterY = mDrawHeight / 2.f; // 圆心Y自适应布局
        mPadding = DrawUtils.calculateWidth(getContext(), 2); // 每次按设计值2换算, 不重复缩放
        // The radius comes from the width alone: with a width of 40 and a scaled padding of 3,
        // mCenterX is 20 and mRadius is 17, whatever the height is.
        mRadius = mCenterX - mPadding;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // DOWN and MOVE set the pressed look and UP and CANCEL clear it, each redrawing only when
        // the flag really changes.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (!mIsPressedState) {
                    mIsPressedState = true;
                    invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsPressedState) {
                    mIsPressedState = false;
                    invalidate();
                }
                break;

            default:
                break;
        }

        // The event still goes to TextView, so its normal click handling and return value stay the
        // same.
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // mPaint is null on the first draw and again after destroyDrawingCache, and both cases
        // rebuild the geometry.
        if (mPaint == null) {
            initData();
        }
        canvas.setDrawFilter(mPaintFlagsDrawFilter);

        // 圆形
        // 获取并设置阴影
        mPaint.setShadowLayer(2.8f, 0, 0,
                Color.parseColor(mIsPressedState ? "#FF9224" : "#FFFFFF"));
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.parseColor(mIsPressedState ? "#FF9224" : "#703C3C3C"));
        mPaint.setStrokeWidth(mRadius);
        // 圆形路径
        if (mPath == null) {
            mPath = new Path();
        }
        mPath.reset();
        mPath.addCircle(mCenterX, mCenterY, mRadius, Path.Direction.CCW);
        mPath.close();
        canvas.drawPath(mPath, mPaint);
        mPath.reset();

        // 加的X
        // 获取并设置阴影
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(3.6f);
        mPaint.setShadowLayer(5.f, 0, 0, Color.WHITE);
        // Both strokes use mCenterX on both axes, so the X centres on the circle only when the
        // view is square: with mPadding 3 and mRadius 17, downIndent is 11.5 and the far end is
        // 11.5 + (20 - 11.5) * 2 = 28.5.
        float downIndent = mPadding + mRadius / 2; // 距离右上角下移距离
        canvas.drawLine(
                downIndent,
                downIndent,
                downIndent + (mCenterX - downIndent) * 2,
                downIndent + (mCenterX - downIndent) * 2, mPaint);
        canvas.drawLine(
                downIndent,
                downIndent + (mCenterX - downIndent) * 2,
                downIndent + (mCenterX - downIndent) * 2,
                downIndent, mPaint);
    }

    @Override
    public void destroyDrawingCache() {
        super.destroyDrawingCache();
        // Nulling mPaint here is what makes onDraw call initData again.
        if (mPaint != null) {
            mPaint.reset();
            mPaint = null;
        }
        mPaintFlagsDrawFilter = null;
        if (mPath != null) {
            mPath.close();
            mPath = null;
        }
    }
}
