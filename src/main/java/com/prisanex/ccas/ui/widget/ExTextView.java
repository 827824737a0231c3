/*
 * Paints an optional background shape behind the text and fades the whole view while pressed, all
 * set by ex_ XML attributes. Each onDraw opens an alpha layer, draws the shape's fill and stroke,
 * then the normal text, and restores the layer. updatePath builds the shape lazily and keeps it
 * until onSizeChanged resets it. Rounded-rectangle corners are percentages of LayoutHelper's
 * content width.
 */
package com.prisanex.ccas.ui.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.TextView;

import com.prisanex.ccas.R;

/**
 * 扩展TextView，使支持XML自定义
 *
 * @see #alpha 透明度
 * @see #shape 形状，目前支持3种形状
 * @see #corner 圆角大小
 * @see #solidColor 填充颜色
 * @see #strokeColor 描边颜色
 * @see #strokeWidth 描边线条粗细
 */
public class ExTextView extends TextView {

    /**
     * The path is built on the first draw, and again on the first draw after a size change.
     */
    private boolean hasUpdatePath = false;

    /**
     * Eight values, an x and a y radius for each corner, in the order addRoundRect expects.
     */
    private float[] cornerRadius;// 圆角半径
    private Path shapePath;// 形状Path
    private RectF shapeRectF;// 控件Rect
    private Paint shapePaint;

    private int alpha;
    /**
     * 0 rounded rectangle, 1 pill, 2 circle; the default -1, or any other value, matches no case
     * and no shape is drawn.
     */
    private int shape;
    /**
     * Comma-separated list of four corner radii, each a percentage of the content width.
     */
    private String corner;
    /**
     * Stroke width in pixels; each shape is also inset by half of it so the stroke stays within
     * the view.
     */
    private float strokeWidth;
    private ColorStateList solidColor;
    private ColorStateList strokeColor;

    public ExTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ExTextView);
        alpha = typedArray.getInt(R.styleable.ExTextView_ex_alpha, 255);// 默认透明度
        shape = typedArray.getInt(R.styleable.ExTextView_ex_shape, -1);// 默认形状
        solidColor = typedArray.getColorStateList(R.styleable.ExTextView_ex_solid);// 填充颜色
        strokeColor = typedArray.getColorStateList(R.styleable.ExTextView_ex_strokeColor);// 描边颜色
        strokeWidth = typedArray.getDimension(R.styleable.ExTextView_ex_stroke, 0);// 描边宽度
        corner = typedArray.getString(R.styleable.ExTextView_ex_corner);
        typedArray.recycle();

        init();
    }

    private void init() {
        shapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shapePath = new Path();
        shapeRectF = new RectF();
        cornerRadius = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
    }

    @Override
    public void refreshDrawableState() {
        super.refreshDrawableState();
        if (alpha > 0 && alpha < 255)
            invalidate();// 触发onDraw
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The reset is needed because addRoundRect, addArc and addCircle append to the path;
        // without it the rebuilt shape would be drawn on top of the old one.
        shapePath.reset();
        hasUpdatePath = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int layerID;
        if (isViewPressed())
            layerID = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), alpha, Canvas.ALL_SAVE_FLAG);
        else
            layerID = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), 255, Canvas.ALL_SAVE_FLAG);

        // Shape first, then text, so the text sits above the fill; both are inside the layer, so
        // the pressed alpha fades them together.
        drawShape(canvas);
        super.onDraw(canvas);
        canvas.restoreToCount(layerID);
    }

    /**
     * 判断当前状态是否为按下
     */
    private boolean isViewPressed() {
        int[] drawableState = getDrawableState();
        for (int state : drawableState) {
            // The pressed state only counts while the view is enabled.
            if (state == android.R.attr.state_pressed)
                return isEnabled();
        }
        return false;
    }

    /**
     * 画形状
     */
    private void drawShape(Canvas canvas) {
        updatePath();

        // An unknown shape leaves the path empty, so nothing is drawn even when colors are set.
        if (!shapePath.isEmpty()) {
            // 绘制填充颜色
            if (solidColor != null) {
                shapePaint.setStyle(Paint.Style.FILL);
                // Takes the color for the current drawable state, so a selector can change the
                // fill when pressed; 0 (transparent) if no state matches.
                shapePaint.setColor(solidColor.getColorForState(getDrawableState(), 0));
                canvas.drawPath(shapePath, shapePaint);
            }

            // 绘制描边颜色
            if (strokeColor != null) {
                // The stroke is drawn after the fill so it covers the fill's edge.
                shapePaint.setStyle(Paint.Style.STROKE);
                shapePaint.setColor(strokeColor.getColorForState(getDrawableState(), 0));
                shapePaint.setStrokeWidth(strokeWidth);
                canvas.drawPath(shapePath, shapePaint);
            }
        }
    }

    /**
     * 计算Path
     * 根据shape类别设置Path
     */
    private void updatePath() {
        // Once built, the path is reused on every draw until onSizeChanged clears this flag.
        if (!hasUpdatePath) {
            hasUpdatePath = true;
            switch (shape) {
                // 圆角矩形，这里默认实现距离整个控件的距离为描边的一半
                case 0:
                    // A 200x60 view with a 4px stroke gives the rectangle (2,2)-(198,58), so the
                    // stroke's outer edge meets the view bounds.
                    shapeRectF.set(strokeWidth / 2, strokeWidth / 2, getWidth() - strokeWidth / 2, getHeight() - strokeWidth / 2);
                    shapePath.addRoundRect(shapeRectF, getCornerRadius(), Path.Direction.CCW);
                    break;
                // 棒棒糖形，如android:shape="rect"+两头圆角
                case 1:
                    // For 200x60 with a 4px stroke: the left arc sits in (2,2)-(58,58) and runs
                    // from its bottom (30,58) over the left side to its top (30,2).
                    shapeRectF.set(strokeWidth / 2, strokeWidth / 2, getHeight() - strokeWidth / 2, getHeight() - strokeWidth / 2);
                    shapePath.addArc(shapeRectF, 90, 180);

                    // The top edge ends at x 170, the top of the right half-circle.
                    shapePath.lineTo(getWidth() - getHeight() / 2, strokeWidth / 2);

                    // Right square (142,2)-(198,58); the arc runs from its top at 270 degrees over
                    // the right side to its bottom, then the next line goes back along the bottom
                    // to (30,58).
                    shapeRectF.set(getWidth() - getHeight() + strokeWidth / 2, strokeWidth / 2, getWidth() - strokeWidth / 2, getHeight() - strokeWidth / 2);
                    shapePath.addArc(shapeRectF, 270, 180);

                    shapePath.lineTo(getHeight() / 2, getHeight() - strokeWidth / 2);
                    break;
                // 圆，这里获取宽高比中相对较小的值进行画圆，不然会成为椭圆
                case 2:
                    float x = getWidth() / 2f;
                    float y = getHeight() / 2f;
                    // The radius is half the smaller side, so a 200x60 view with a 4px stroke gets
                    // a circle at (100,30) with radius 28, not an ellipse.
                    float r = x > y ? y : x;

                    shapePath.addCircle(x, y, r - strokeWidth / 2, Path.Direction.CCW);
                    break;
            }
        }
    }

    /**
     * 获取8个方向的圆角半径
     */
    private float[] getCornerRadius() {
        // A value that does not split into exactly four parts leaves the radii as they are, all
        // zero unless set by an earlier build.
        if (corner != null) {
            String[] radius = corner.split(",");
            if (radius.length == 4) {
                for (int i = 0; i < 4; i++) {
                    // Each corner gets the same x and y radius, so the corners are circular; a
                    // part that fails to parse gives 0.
                    cornerRadius[2 * i] = getFloat(radius[i], 0);
                    cornerRadius[2 * i + 1] = getFloat(radius[i], 0);
                }
            }
        }
        return cornerRadius;
    }

    private float getFloat(String valueStr, float defaultValue) {
        float value = defaultValue;
        try {
            value = Float.parseFloat(valueStr);
            // The number is a percentage of the content width: "5" with a width of 720 gives 36
            // px. The width is 0 until a LayoutHelper has recorded it, and then every radius is 0.
            value = value * LayoutHelper.getContentWidth() / 100;
        } catch (NumberFormatException e) {
        }

        return value;
    }

}
