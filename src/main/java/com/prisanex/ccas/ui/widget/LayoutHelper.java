/*
 * Resizes views from XML strings given as percentages of the content width, the measured width of
 * a layout placed directly in android.R.id.content. generateLayoutParams parks attributes in
 * paramsArray under a params key. addView moves them to viewMap keyed by the view, and resizeAll
 * applies them once any helper's onMeasure has a content width. The maps and the width are static,
 * so all helpers share them and one helper's measure can resize views from any layout. onMeasure
 * also reports the soft keyboard showing or hiding from height changes.
 */
package com.prisanex.ccas.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisanex.ccas.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 布局助手
 */
public class LayoutHelper {

    private Context context;
    private OnKeyboardChangeListener listener;

    /**
     * Size seen at this instance's previous measure; both start at 0, so the first measure reports
     * no keyboard change unless its width is 0.
     */
    private int lastWidth = 0;
    private int lastHeight = 0;
    /**
     * Static, set once and replaced only when the orientation changes.
     */
    private static int contentWidth;// setContentView的view的宽，实际上整个视图滚动屏幕的最大宽度
    private static int contentOrientation;// 横竖屏

    /**
     * Attribute strings waiting for their view, keyed by layout params hash code and then by
     * attribute id.
     */
    private final static SparseArray<SparseArray<String>> paramsArray = new SparseArray<SparseArray<String>>();
    /**
     * Views whose attributes were claimed in addView but not yet applied; the map holds each view
     * until resizeAll applies and clears it.
     */
    private final static Map<View, SparseArray<String>> viewMap = new HashMap<View, SparseArray<String>>();

    public static int getContentWidth() {
        return contentWidth;
    }

    public LayoutHelper(Context context) {
        this.context = context;
    }

    /**
     * 设置软键盘变动回调
     */
    public void setOnKeyboardChangeListener(OnKeyboardChangeListener listener) {
        this.listener = listener;
    }

    /**
     * 获取自定义参数
     */
    public void generateLayoutParams(int key, AttributeSet attrs) {
        // Only attributes present in the XML are stored; if none are, nothing is stored and
        // addView finds no entry.
        SparseArray<String> values = new SparseArray<String>();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Layout);
        saveAttribute(values, R.attr.ex_sizeLayout, typedArray.getString(R.styleable.Layout_ex_sizeLayout));
        saveAttribute(values, R.attr.ex_minLayout, typedArray.getString(R.styleable.Layout_ex_minLayout));
        saveAttribute(values, R.attr.ex_maxLayout, typedArray.getString(R.styleable.Layout_ex_maxLayout));
        saveAttribute(values, R.attr.ex_drawableLayout, typedArray.getString(R.styleable.Layout_ex_drawableLayout));
        saveAttribute(values, R.attr.ex_margin, typedArray.getString(R.styleable.Layout_ex_margin));
        saveAttribute(values, R.attr.ex_padding, typedArray.getString(R.styleable.Layout_ex_padding));
        saveAttribute(values, R.attr.ex_textSize, typedArray.getString(R.styleable.Layout_ex_textSize));
        typedArray.recycle();

        if (values.size() > 0)
            paramsArray.put(key, values);
    }

    /**
     * 缓存属性
     */
    private void saveAttribute(SparseArray<String> values, int attr, String value) {
        if (null == value)
            return;
        values.put(attr, value);
    }

    /**
     * 缓存View和添加View
     */
    public void addView(int key, View v) {
        // The entry is consumed here, so a later addView with an equal key finds nothing.
        SparseArray<String> values = paramsArray.get(key);
        if (values != null) {
            viewMap.put(v, values);
            paramsArray.remove(key);
        }
    }

    /**
     * 测量
     */
    public void onMeasure(ViewGroup parent, int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);

        // In the layout editor the first measured width becomes the content width, with no
        // content-frame check.
        if (parent.isInEditMode()) {
            if (contentWidth == 0)
                contentWidth = width;
        } else {
            // android:id="@android:id/content"控件的大小，是整个屏幕或宽度，不会是PopupWindow或Dialog的大小
            int orientation = parent.getResources().getConfiguration().orientation;
            // Only a layout whose parent is the content frame sets the width, and only when none
            // is known or the orientation changed; after a rotation the new width replaces the
            // old.
            if ((contentWidth == 0 || contentOrientation != orientation) && null != parent.getParent() && ((View) parent.getParent()).getId() == android.R.id.content) {
                contentOrientation = orientation;
                contentWidth = width;
            }

            // 监听软键盘回调
            if (null != listener) {
                // At an unchanged width, a taller layout means the keyboard hid and a shorter one
                // that it showed; a width change, as on rotation, reports neither.
                if (lastWidth == width && lastHeight < height)// 高度增大，软键盘隐藏
                    listener.onKeyboardHide();
                else if (lastWidth == width && lastHeight > height)// 高度减小，软键盘显示
                    listener.onKeyboardShow();
            }
            // Recorded on every measure, so repeated measures at the same height report nothing
            // more.
            lastWidth = width;
            lastHeight = height;
        }
        // 对setContentView的内容进行属性赋值
        resizeAll();
    }

    /**
     * 遍历map
     */
    private void resizeAll() {
        // Pending views wait until a content width exists, since each percentage would otherwise
        // scale to 0; after they are applied the map is cleared, so each view is resized once.
        if (contentWidth > 0 && viewMap.size() > 0) {
            for (Map.Entry<View, SparseArray<String>> entry : viewMap.entrySet()) {
                resize(entry.getKey(), entry.getValue());
            }
            viewMap.clear();
        }
    }

    /**
     * 对View进行属性自定义处理
     */
    public void resize(View view, SparseArray<String> values) {
        // Applies each stored attribute through its updater, in key order; unknown keys are
        // ignored.
        for (int i = 0; i < values.size(); ++i) {
            int key = values.keyAt(i);
            switch (key) {
                case R.attr.ex_sizeLayout:
                    updateSizeLayout(view, values.get(key));
                    break;
                case R.attr.ex_minLayout:
                    updateMinLayout(view, values.get(key));
                    break;
                case R.attr.ex_maxLayout:
                    updateMaxLayout(view, values.get(key));
                    break;
                case R.attr.ex_drawableLayout:
                    updateDrawableLayout(view, values.get(key));
                    break;
                case R.attr.ex_margin:
                    updateMargin(view, values.get(key));
                    break;
                case R.attr.ex_padding:
                    updatePadding(view, values.get(key));
                    break;
                case R.attr.ex_textSize:
                    updateTextSize(view, values.get(key));
                    break;
                default:
                    break;
            }
        }
        // Empties the caller's array, so a second resize with it changes nothing.
        values.clear();
    }

    /**
     * 更新layout尺寸
     *
     * @param value eg. "80.0,360.0"
     */
    private void updateSizeLayout(View view, String value) {
        // Needs exactly two percentages, width then height: with a content width of 720, "50,10"
        // gives 360 x 72 px; an unparsable part keeps the current value.
        String[] size = value.split(",");
        if (size.length == 2) {
            // Casts to MarginLayoutParams, which FrameLayout, LinearLayout and RelativeLayout
            // params all extend.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.width = getInt(size[0], params.width);
            params.height = getInt(size[1], params.height);

            view.setLayoutParams(params);
        }
    }

    /**
     * 更新minLayout尺寸
     *
     * @param value eg. "80.0,360.0"
     */
    private void updateMinLayout(View view, String value) {
        String[] minLayout = value.split(",");
        if (minLayout.length == 2) {
            // -1 marks an unparsable part; only positive results are applied, so 0, or a value
            // that rounds to 0, leaves the minimum as it was.
            int minWidth = getInt(minLayout[0], -1);
            int minHeight = getInt(minLayout[1], -1);
            if (minWidth > 0)
                view.setMinimumWidth(minWidth);
            if (minHeight > 0)
                view.setMinimumHeight(minHeight);
        }
    }

    /**
     * 更新maxLayout尺寸
     *
     * @param value eg. "80.0,360.0"
     */
    private void updateMaxLayout(View view, String value) {
        String[] maxLayout = value.split(",");
        if (maxLayout.length == 2) {
            int maxWidth = getInt(maxLayout[0], -1);
            int maxHeight = getInt(maxLayout[1], -1);
            // Max sizes are applied only to TextView and ImageView; any other view is left
            // unchanged.
            if (maxWidth > 0) {
                if (view instanceof TextView)
                    ((TextView) view).setMaxWidth(maxWidth);
                else if (view instanceof ImageView)
                    ((ImageView) view).setMaxWidth(maxWidth);
            }
            if (maxHeight > 0) {
                if (view instanceof TextView)
                    ((TextView) view).setMaxHeight(maxHeight);
                else if (view instanceof ImageView)
                    ((ImageView) view).setMaxHeight(maxHeight);
            }
        }
    }

    /**
     * 更新drawableLayout尺寸
     *
     * @param value eg. "80.0,360.0,60.0"
     */
    private void updateDrawableLayout(View view, String value) {
        if (view instanceof TextView) {
            String[] drawableLayout = value.split(",");
            // Three parts: drawable width, drawable height, then the gap between drawable and
            // text.
            if (drawableLayout.length == 3) {
                int drawableWidth = getInt(drawableLayout[0], -1);
                int drawableHeight = getInt(drawableLayout[1], -1);
                int drawablePadding = getInt(drawableLayout[2], -1);
                if (drawableWidth > 0 && drawableHeight > 0) {
                    TextView tv = (TextView) view;

                    Drawable[] drawables = tv.getCompoundDrawables();
                    // All compound drawables get the same bounds; setCompoundDrawables keeps
                    // bounds already set, which is why they are set before passing them back.
                    for (Drawable drawable : drawables) {
                        if (null != drawable) {
                            drawable.setBounds(0, 0, drawableWidth, drawableHeight);
                        }
                    }
                    tv.setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);
                }

                // The padding is applied even when the size parts were rejected.
                if (drawablePadding > 0)
                    ((TextView) view).setCompoundDrawablePadding(drawablePadding);
            }
        }
    }

    /**
     * 更新margin尺寸
     *
     * @param value eg. "20.0,30.0,40.0,60.0"
     */
    private void updateMargin(View view, String value) {
        String[] margin = value.split(",");
        // Four parts in left, top, right, bottom order; an unparsable part keeps that margin.
        if (margin.length == 4) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.leftMargin = getInt(margin[0], params.leftMargin);
            params.topMargin = getInt(margin[1], params.topMargin);
            params.rightMargin = getInt(margin[2], params.rightMargin);
            params.bottomMargin = getInt(margin[3], params.bottomMargin);

            view.setLayoutParams(params);
        }
    }

    /**
     * 更新padding尺寸
     *
     * @param value eg. "20.0,30.0,40.0,60.0"
     */
    private void updatePadding(View view, String value) {
        String[] padding = value.split(",");
        if (padding.length == 4) {
            // The same order and fallback as margins, with the view's current padding as the
            // default.
            int paddingLeft = getInt(padding[0], view.getPaddingLeft());
            int paddingTop = getInt(padding[1], view.getPaddingTop());
            int paddingRight = getInt(padding[2], view.getPaddingRight());
            int paddingBottom = getInt(padding[3], view.getPaddingBottom());

            view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    /**
     * 更新textSize尺寸
     *
     * @param value eg. "100"
     */
    private void updateTextSize(View view, String value) {
        if (view instanceof TextView) {
            // One percentage, applied as raw pixels: "4" at a content width of 720 gives 28.8 px;
            // results of 0 or less are ignored.
            float textSize = getFloat(value, -1);
            if (textSize > 0)
                ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }

    /**
     * 获取float值
     * 将字符串的float（内容宽度的百分比）转为px
     */
    private float getFloat(String valueStr, float defaultValue) {
        float value = defaultValue;
        try {
            value = Float.parseFloat(valueStr);
            // Percent of the content width: "12.5" with a width of 720 becomes 90.0. A failed
            // parse returns defaultValue unscaled, so -1 stays -1 and current sizes pass through
            // unchanged.
            value = value * contentWidth / 100;
        } catch (NumberFormatException e) {
        }
        return value;
    }

    /**
     * 获取int值
     * 转换float
     */
    private int getInt(String valueStr, int defaultValue) {
        // Rounds to the nearest pixel, e.g. 88.6 becomes 89.
        float value = getFloat(valueStr, defaultValue);
        return Math.round(value);
    }

}
