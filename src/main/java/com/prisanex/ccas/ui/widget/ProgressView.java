/*
 * Spins one bitmap by redrawing itself again and again. The constructor decodes the drawable from
 * ex_progressDrawable, or a default, and sets a 30-degree step every 120 ms. Each onDraw fits the
 * bitmap into the largest square inside the padding, centres and rotates it by the current angle,
 * advances the angle and schedules the next draw.
 */
package com.prisanex.ccas.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.prisanex.ccas.R;

/**
 * 实时旋转的loading控件
 * 仅支持一张图片
 */
public class ProgressView extends View {
    /**
     * Degrees added per frame; at 0 or less onDraw draws nothing and the loop stops.
     */
    private int step;// 旋转的角度
    /**
     * Delay in milliseconds before the next frame is requested.
     */
    private int period;// 间隔
    /**
     * Angle for the current frame; with the defaults it goes 0, 30, 60 and onward, and is not
     * itself reduced modulo 360.
     */
    private int currentStep;// 当前旋转角度

    private Paint paint;
    private Matrix matrix;// 旋转矩阵
    private Bitmap bitmap;// 图片

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ProgressView);
        setProgressDrawable(typedArray.getResourceId(R.styleable.ProgressView_ex_progressDrawable, R.drawable.progress_view_default_drawable));
        typedArray.recycle();

        // 其他参数走默认
        setProgressStep(30);
        setProgressPeriod(120);
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        matrix = new Matrix();
    }

    /**
     * 设置进度图标
     */
    public void setProgressDrawable(int drawableID) {
        // Ids of 0 or less are ignored, keeping the previous bitmap, if any.
        if (drawableID > 0)
            bitmap = BitmapFactory.decodeResource(getResources(), drawableID);
    }

    /**
     * 设置旋转角度
     */
    public void setProgressStep(int step) {
        this.step = step;
    }

    /**
     * 设置旋转间隔
     */
    public void setProgressPeriod(int period) {
        this.period = period;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Drawing and the redraw loop stop when any of these is missing; a later invalidate starts
        // them again once all are set.
        if (null != bitmap && step > 0 && period > 0) {
            int width = getWidth() - getPaddingLeft() - getPaddingRight();
            int height = getHeight() - getPaddingTop() - getPaddingBottom();
            // Side of the square the bitmap is fitted to, the smaller padded dimension: a 100x60
            // view with no padding gives 60.
            int r = width;
            if (r > height)
                r = height;

            matrix.reset();
            // Scales into an r x r square, stretching a non-square bitmap, then moves it to the
            // view's centre and rotates it around that centre.
            matrix.setScale(r / (float) bitmap.getWidth(), r / (float) bitmap.getHeight());
            matrix.postTranslate((getWidth() - r) / 2f, (getHeight() - r) / 2f);
            matrix.postRotate(currentStep, getWidth() / 2f, getHeight() / 2f);

            // Angle for the next frame; this frame already used the old value.
            currentStep += step % 360;
            canvas.drawBitmap(bitmap, matrix, paint);

            // 不断旋转
            postInvalidateDelayed(period);
        }
    }
}
