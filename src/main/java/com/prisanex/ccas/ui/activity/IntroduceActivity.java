/*
 * Shows a three-page introduction pager and closes the activity when the button on any page is
 * tapped. onCreate creates a bitmap cache and gives the pager an adapter. The adapter decodes each
 * page's body and index images through that cache, and it reuses detached page views from a stack.
 * onDestroy empties the cache, and its removal hook recycles every bitmap that is still held.
 */
package com.prisanex.ccas.ui.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.prisanex.ccas.R;

import java.util.Stack;

public class IntroduceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_introduce);

        // maxMemory is in bytes and sizeOf also counts bytes, so the budget is half the heap
        // limit. For example, a 256 MB limit gives a budget of about 128 MB of decoded pixels.
        drawableLoader = new DrawableLoader((int) (Runtime.getRuntime().maxMemory() / 2f));
        ViewPager vp = findViewById(R.id.introduce_view_page);
        vp.setAdapter(new IntroduceAdapter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        drawableLoader.evictAll();
    }

    private DrawableLoader drawableLoader;

    /**
     * An LRU cache that maps drawable resource ids to decoded bitmaps, weighted by their pixel
     * bytes.
     */
    class DrawableLoader extends LruCache<Integer, Bitmap> {

        public DrawableLoader(int maxSize) {
            super(maxSize);
        }

        public Bitmap loadBitmap(int resId) {
            Bitmap bitmap = get(resId);
            // A bitmap that was recycled but is still cached counts as a miss, so it is decoded
            // again and put back in place of the dead entry.
            if (bitmap == null || bitmap.isRecycled()) {
                bitmap = BitmapFactory.decodeResource(getResources(), resId);
                put(resId, bitmap);
            }
            return bitmap;
        }

        @Override
        protected int sizeOf(Integer key, Bitmap bitmap) {
            // Each bitmap's weight is row bytes times height. For example, a 1080x1920 ARGB_8888
            // image gives 4320 * 1920 = 8,294,400 bytes. Recycled bitmaps weigh 0 so they do not
            // use up the budget.
            if (!bitmap.isRecycled()) {
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
            return 0;
        }

        @Override
        protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);

            // This hook runs on eviction, on replacement by put and on evictAll, so each bitmap
            // the cache drops is recycled here unless it was recycled already.
            if (oldValue != null && !oldValue.isRecycled()) {
                oldValue.recycle();
            }
        }
    }

    class IntroduceAdapter extends PagerAdapter {

        /**
         * instantiateItem reads this array and indexList by the same position, and getCount uses
         * this array's length, so both arrays must have the same length.
         */
        private final int[] bodyList = new int[] {
                R.drawable.introduce_body_00,
                R.drawable.introduce_body_01,
                R.drawable.introduce_body_02};

        private final int[] indexList = new int[] {
                R.drawable.img_index_00,
                R.drawable.img_index_01,
                R.drawable.img_index_02};

        protected IntroduceAdapter() {
        }

        @Override
        public int getCount() {
            return bodyList.length;
        }

        /**
         * Views that destroyItem has detached wait here until instantiateItem takes them again.
         */
        private Stack<View> viewStack = new Stack<View>();

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            if (viewStack.size() > 0) {
                view = viewStack.pop();
            } else {
                view = LayoutInflater.from(IntroduceActivity.this).inflate(R.layout.item_introduce, null);
                // Each child ImageView is stored as a tag under its own id, so a reused view can
                // find its children without searching again.
                view.setTag(R.id.introduce_body, view.findViewById(R.id.introduce_body));
                view.setTag(R.id.introduce_index, view.findViewById(R.id.introduce_index));
                view.findViewById(R.id.introduce_btn).setOnClickListener(onClickListener);
            }
            ImageView indexImg = (ImageView) view.getTag(R.id.introduce_index);
            ImageView bodyImg = (ImageView) view.getTag(R.id.introduce_body);
            indexImg.setImageBitmap(drawableLoader.loadBitmap(indexList[position]));
            bodyImg.setImageBitmap(drawableLoader.loadBitmap(bodyList[position]));
            // Both images are set before the view is attached, whether the view is new or taken
            // from the stack.
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
            // The view is pushed only after it is removed from the container, so a view taken from
            // the stack never has a parent.
            viewStack.push(view);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        private View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
    }
}
