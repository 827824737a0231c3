/*
 * Shows the image as a circle by erasing everything outside it. ExImageView draws into an
 * offscreen layer first. Then an even-odd path made of a circle plus the full view rectangle is
 * filled with a CLEAR paint, wiping the four corners, and the layer is composited back.
 */
package com.prisanex.ccas.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;

/**
 * 圆形图片，裁剪掉圆以外的区域
 */
public class ExRoundImage extends ExImageView {
    private Path path;
    private Paint paint;

    public ExRoundImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        path = new Path();
        // With even-odd fill, the area covered by both circle and rectangle counts as outside, so
        // only the corners between them are filled, and so cleared.
        path.setFillType(Path.FillType.EVEN_ODD);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The layer confines the CLEAR paint to this view's pixels, instead of erasing what is
        // already drawn behind it.
        int layerID = canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), 255, Canvas.ALL_SAVE_FLAG);
        super.onDraw(canvas);

        // 圆的直径取宽度和高度中值小的一个
        int diameter = (getWidth() > getHeight() ? getHeight() : getWidth());

        // 设置裁剪区域
        path.reset();
        // A 100x80 view gives a circle centred at (50,40) with radius 38, 2px inside the edge.
        path.addCircle(getWidth() / 2f, getHeight() / 2f, diameter / 2f - 2f, Path.Direction.CCW);
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CCW);

        // 裁剪掉四个角
        canvas.drawPath(path, paint);

        // 恢复Canvas
        canvas.restoreToCount(layerID);
    }

}
