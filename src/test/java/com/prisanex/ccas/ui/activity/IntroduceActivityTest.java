/*
 * Builds the introduction screen in Robolectric, pages its ViewPager to the last page and back,
 * and checks that the three pages it then holds each pair the right body image with the matching
 * page-dot image. It also checks that a page's button finishes the activity. The helper resId asks
 * Robolectric's bitmap shadow which drawable resource an ImageView's bitmap was decoded from.
 */
package com.prisanex.ccas.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.prisanex.ccas.R;
import com.prisanex.ccas.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IntroduceActivityTest {

    /**
     * The casts expect the view to hold a BitmapDrawable; any other drawable type throws
     * ClassCastException and fails the test.
     */
    private static int resId(View page, int id) {
        return shadowOf(((BitmapDrawable) ((ImageView) page.findViewById(id)).getDrawable()).getBitmap())
                .getCreatedFromResId();
    }

    @Test
    public void pagesThroughThreeImagesAndItsButtonCloses() throws Exception {
        TestSupport.resetApp();
        IntroduceActivity activity = Robolectric.buildActivity(IntroduceActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.introduce_view_page);
        assertEquals(3, pager.getAdapter().getCount());

        pager.setCurrentItem(2, false); // to the last page, which drops the first one
        // Runs the main looper so the pager's queued page building and layout finish before its
        // children are read.
        shadowOf(Looper.getMainLooper()).idle();
        pager.setCurrentItem(1, false); // and back, which builds the first page again from the dropped view
        shadowOf(Looper.getMainLooper()).idle();

        // with the middle page shown, all three pages are built, each body with its own page dot
        Map<Integer, Integer> dotOfBody = new HashMap<>();
        // The pager's child order need not follow page order after a page is rebuilt, so pairs are
        // keyed by body image; a map of size 3 also proves that no two pages share a body image.
        for (int i = 0; i < pager.getChildCount(); i++)
            dotOfBody.put(resId(pager.getChildAt(i), R.id.introduce_body), resId(pager.getChildAt(i), R.id.introduce_index));
        assertEquals(3, dotOfBody.size());
        assertEquals(R.drawable.img_index_00, (int) dotOfBody.get(R.drawable.introduce_body_00));
        assertEquals(R.drawable.img_index_01, (int) dotOfBody.get(R.drawable.introduce_body_01));
        assertEquals(R.drawable.img_index_02, (int) dotOfBody.get(R.drawable.introduce_body_02));

        // Any one built page serves here; its button is expected to finish the activity.
        pager.getChildAt(1).findViewById(R.id.introduce_btn).performClick();
        assertTrue(activity.isFinishing());
    }
}
