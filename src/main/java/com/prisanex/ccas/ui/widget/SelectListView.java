/*
 * A wheel-style picker built on ListView: strings are shown in rowNumber equal rows, and the item
 * in the middle row is the selection, drawn largest and in the selected colour over a highlight
 * drawable. In looping mode the adapter reports Integer.MAX_VALUE rows and maps each position back
 * with a modulo; otherwise the data is padded with blank strings so the first and last items can
 * reach the centre row. onMeasure derives the row height and text sizes that the item views read
 * when they draw, and each scroll event redraws every item view so sizes follow the centre. When
 * scrolling stops, the list snaps a row into the centre and reports its data index to the
 * listener.
 */
package com.prisanex.ccas.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.prisanex.ccas.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 可滑动选择的列表
 *
 */
public class SelectListView extends ListView implements AbsListView.OnScrollListener {

    /** 显示列表项的个数 */
    private int rowNumber = 5;
    /** 数据是否支持循环 */
    private boolean isUnlimited = true;
    /** 正常状态的字体颜色 */
    private int normalColor = Color.BLACK;
    /** 选择状态的字体颜色 */
    private int selectedColor = Color.parseColor("#5AA821");

    /**
     * Backing list read by the adapter; setData refills this same object instead of replacing it,
     * so the adapter keeps seeing it.
     */
    private ArrayList<String> data;
    private Drawable selectedBackground;
    private Paint paint;
    /**
     * Text size for the centre row, half of itemHeight.
     */
    private float textSize;
    /**
     * Size removed per row of distance from the centre row.
     */
    private float textSizeDelta;
    /** 列表项的高度 */
    private int itemHeight;
    /** 所有ItemView的集合 */
    private Set<SelectItemView> childSet;
    /**
     * Called by setSelection with the requested index and again, with getSelection(), each time
     * scrolling settles.
     */
    private OnSelectionChangeListener onSelectionChangeListener;

    /**
     * 选择项改变监听器
     *
     */
    public static interface OnSelectionChangeListener {

        /**
         * 选择项改变回调
         *
         * @param index
         */
        public void onSelectionChange(int index);

    }

    /**
     * 构造函数
     *
     * @param context
     * @param attrs
     */
    public SelectListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextAlign(Paint.Align.CENTER);
        // Highlight for the centre row, positioned and drawn in onDraw.
        selectedBackground = getResources().getDrawable(R.drawable.img_select_list_view);

        childSet = new HashSet<>();
        data = new ArrayList<>();
        SelectAdapter adapter = new SelectAdapter();
        // No divider, so rows tile at exactly itemHeight and line up with the highlight band.
        setDivider(null);
        setCacheColorHint(Color.TRANSPARENT);
        // Needed so this ListView's onDraw runs and paints the highlight.
        setWillNotDraw(false);
        // The list listens to its own scrolling to snap and redraw its rows.
        setOnScrollListener(this);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(View.OVER_SCROLL_NEVER);

        setAdapter(adapter);
    }

    /**
     * 设置数据源
     *
     * @param data
     */
    public void setData(ArrayList<String> data) {
        this.data.clear();
        if (!isUnlimited) {
            // Bounded mode adds rowNumber - 1 blanks and inserts the data at rowNumber / 2. With
            // rowNumber 5 this gives two blanks, the items, then two blanks, so data index 0 sits
            // in the centre row when the list is at its top.
            for (int position = 0; position < rowNumber - 1; position++) {
                this.data.add("");
            }
            this.data.addAll(rowNumber / 2, data);
        } else {
            this.data.addAll(data);
        }

        // Goes through the override below, which converts 0 for looping mode and notifies the
        // listener.
        setSelection(0);
    }

    /**
     * 设置选择项改变监听器
     *
     * @param onSelectionChangeListener
     */
    public void setOnSelectionChangeListener(OnSelectionChangeListener onSelectionChangeListener) {
        this.onSelectionChangeListener = onSelectionChangeListener;
    }

    @Override
    public void setSelection(int position) {
        // The listener gets the data index before it is converted into an adapter position. In
        // bounded mode the position goes to super unchanged as the top row, and the leading blanks
        // put data index position in the centre row.
        if (onSelectionChangeListener != null) {
            onSelectionChangeListener.onSelectionChange(position);
        }

        // Empty data keeps the position, since the modulo below divides by its size.
        if (isUnlimited && !data.isEmpty()) {
            // The base is near Integer.MAX_VALUE / 2, rounded down to a multiple of the size, so
            // base % size is 0. Subtracting rowNumber / 2 puts the item in the centre row. With
            // size 10, the base is 1073741820; position 4 gives top row 1073741822 and centre
            // 1073741824, and 1073741824 % 10 is 4.
            position = (Integer.MAX_VALUE / 2 - Integer.MAX_VALUE / 2 % data.size()) + position
                       - rowNumber / 2;
        }
        super.setSelection(position);
    }

    /**
     * 获取当前选中项
     *
     * @return
     */
    public int getSelection() {
        // Looping mode reduces the centre adapter position by the data size; bounded mode removes
        // the leading blanks, so with rowNumber 5 a centre position of 4 gives index 2.
        if (isUnlimited) {
            return getCenterPosition() % data.size();
        } else {
            return getCenterPosition() - rowNumber / 2;
        }
    }

    /**
     * 获取中间项的位置
     *
     * @return
     */
    public int getCenterPosition() {
        // The row under the middle point of the view is the one inside the highlight band.
        return pointToPosition(getWidth() / 2, getHeight() / 2);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Rounded up so the rows fill the height. For height 500 and rowNumber 5: itemHeight 100,
        // textSize 50, textSizeDelta 25 / 2 = 12.5, so a row two away draws at 25.
        itemHeight = (int) Math.ceil((float) height / rowNumber);
        textSize = itemHeight / 2.0f;
        textSizeDelta = (textSize / 2.0f) / (rowNumber / 2);

        // The sizes are set before super.onMeasure, which may already measure a row that reads
        // itemHeight.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // On idle, the row under the centre point is moved exactly into the centre row. This calls
        // super directly, because the value is already an adapter position and must skip the
        // looping conversion.
        if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
            super.setSelection(getCenterPosition() - rowNumber / 2);
            if (onSelectionChangeListener != null) {
                onSelectionChangeListener.onSelectionChange(getSelection());
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Every item view ever created is redrawn, so each one recomputes its colour and size
        // against the new centre position.
        for (SelectItemView itemView : childSet) {
            itemView.invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A band one row high starting at row rowNumber / 2: with itemHeight 100 and rowNumber 5
        // it spans 200 to 300. onDraw runs before the children are drawn, so the text lands on top
        // of it.
        selectedBackground.setBounds(0, itemHeight * (rowNumber / 2), getWidth(),
                                     itemHeight * (rowNumber / 2 + 1));
        selectedBackground.draw(canvas);
    }

    class SelectAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (isUnlimited) {
                // Integer.MAX_VALUE rows make the list practically endless; 0 for empty data keeps
                // getItem from taking a modulo by zero.
                return data.isEmpty() ? 0 : Integer.MAX_VALUE;
            } else {
                return data.size();
            }
        }

        @Override
        public String getItem(int position) {
            if (isUnlimited) {
                // With 10 items, position 1073741824 maps to item 4.
                return data.get(position % data.size());
            } else {
                return data.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled through convertView; each newly built view registers itself in
            // childSet.
            if (convertView == null) {
                convertView = new SelectItemView(getContext());
            }
            SelectItemView itemView = (SelectItemView) convertView;
            itemView.setText(getItem(position));
            // The tag holds the adapter position, which onDraw compares with the centre position.
            itemView.setTag(position);
            return convertView;
        }

    }

    class SelectItemView extends View {

        private String text;

        /**
         * 构造函数
         *
         * @param context
         */
        public SelectItemView(Context context) {
            super(context);
            setClickable(true);
            // Registration lets onScroll invalidate this view whenever the list moves.
            childSet.add(this);
        }

        /**
         * 设置文本
         *
         * @param text
         */
        public void setText(String text) {
            this.text = text;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // The height is fixed to the list's itemHeight whatever the spec asks.
            setMeasuredDimension(width, itemHeight);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (text != null) {
                int position = (Integer) getTag();
                int centerPosition = getCenterPosition();

                // Only the row whose tag equals the centre position gets the selected colour.
                if (centerPosition == position) {
                    paint.setColor(selectedColor);
                } else {
                    paint.setColor(normalColor);
                }
                // The size shrinks by textSizeDelta per row of distance, so farther rows look
                // smaller.
                paint.setTextSize(textSize
                                  - Math.abs(centerPosition - position) * textSizeDelta);
                // ascent is negative, so this baseline centres the glyph box vertically: height
                // 100, ascent -40 and descent 10 give 65.
                canvas.drawText(text, getWidth() / 2.0f,
                                (getHeight() - paint.ascent() - paint.descent()) / 2.0f, paint);
            }
        }

    }

}
