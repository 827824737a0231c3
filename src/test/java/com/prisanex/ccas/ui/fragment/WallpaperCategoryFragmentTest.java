/*
 * Opens WallpaperActivity in category mode with a CategoryDTO built from JSON, against a stub
 * server started for each test. The tests check the title, the delayed first refresh that puts
 * three wallpapers in each row, the feed ad placed in even rows, loading more, and that tapping a
 * cell swaps in WallpaperBrowserFragment within the same activity. The last test drives
 * CategoryAdapter directly to check which ad each row is given.
 */
package com.prisanex.ccas.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dbs.AdShow;
import com.dbs.RequestManager;
import com.prisanex.ccas.R;
import com.prisanex.ccas.TestSupport;
import com.prisanex.ccas.model.dto.CategoryDTO;
import com.prisanex.ccas.ui.activity.WallpaperActivity;
import com.prisanex.ccas.ui.widget.PullListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class WallpaperCategoryFragmentTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private WallpaperActivity open(String categoryId, String name) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WallpaperActivity.class);
        intent.setAction(WallpaperCategoryFragment.class.getSimpleName());
        intent.putExtra("CategoryDTO", CategoryDTO.parse(new JSONObject().put("id", categoryId).put("name", name)));
        return Robolectric.buildActivity(WallpaperActivity.class, intent).setup().get();
    }

    /**
     * Finds the cell in the row first, then the text view inside it, because every cell uses the
     * same inner ids.
     */
    private static String text(View row, int cell, int id) {
        return ((TextView) row.findViewById(cell).findViewById(id)).getText().toString();
    }

    @Test
    public void listsCategoryPagesWithFeedAdAndOpensBrowser() throws Exception {
        // Called before the activity opens, so that the ad asked for at start can be filled.
        RequestManager.deliverAds(4);
        WallpaperActivity activity = open("c2", "动物");
        assertEquals("动物", ((TextView) activity.findViewById(R.id.category_title)).getText().toString());
        PullListView pull = (PullListView) activity.findViewById(R.id.wallpaper_category_list);
        ListView list = pull.getListView();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the delayed first refresh
        // The four wallpapers of c2 make two rows, three and one, and both row views must be laid
        // out before their texts are read.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        View row0 = list.getChildAt(0), row1 = list.getChildAt(1);
        assertEquals("熊猫", text(row0, R.id.recommend_cell_00, R.id.cell_name));
        assertEquals("免费", text(row0, R.id.recommend_cell_01, R.id.cell_score));
        assertEquals("-5", text(row0, R.id.recommend_cell_02, R.id.cell_score));
        assertEquals("雄鹰", text(row1, R.id.recommend_cell_00, R.id.cell_name));
        assertEquals("-10", text(row1, R.id.recommend_cell_00, R.id.cell_score));
        // The second row holds one wallpaper, so its unused cells are hidden but still take their
        // space.
        assertEquals(View.INVISIBLE, row1.findViewById(R.id.recommend_cell_01).getVisibility());
        // the feed ad asked for at start sits in the first (even) row only
        assertEquals(View.VISIBLE, row0.findViewById(R.id.ad_content).getVisibility());
        assertEquals(View.GONE, row1.findViewById(R.id.ad_content).getVisibility());

        // loading more asks for page 2, which c2 (four wallpapers) leaves empty: the list stays as it is
        TestSupport.waitFor(() -> pull.getScrollY() == pull.getHeight()); // back at rest after the refresh
        pull.toLoad();
        View progress = activity.findViewById(R.id.footer_refresh_progress);
        // Tasks run one at a time so that the progress view is seen while it is visible, before
        // the empty reply hides it; at most 50 are run.
        for (int i = 0; i < 50 && progress.getVisibility() != View.VISIBLE; i++) // up to the load's turn
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(View.VISIBLE, progress.getVisibility());
        TestSupport.waitFor(() -> progress.getVisibility() == View.GONE);
        // The empty second page leaves the row count unchanged.
        assertEquals(2, list.getAdapter().getCount());

        // The third cell of the first row is wallpaper index 2, which costs 5.
        row0.findViewById(R.id.recommend_cell_02).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The browser replaces the list in the same activity's container, and its arguments carry
        // the index, the category and all four wallpapers.
        WallpaperBrowserFragment browser = (WallpaperBrowserFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertEquals(2, browser.getArguments().getInt("index"));
        assertEquals("c2", browser.getArguments().getString("category_id"));
        assertEquals(4, browser.getArguments().getParcelableArrayList("WallpaperDTO").size());
        assertEquals("-5", ((TextView) activity.findViewById(R.id.browser_score)).getText().toString());
    }

    @Test
    public void loadingMoreAddsTheSecondPage() throws Exception {
        WallpaperActivity activity = open("c1", "风景");
        PullListView pull = (PullListView) activity.findViewById(R.id.wallpaper_category_list);
        ListView list = pull.getListView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the delayed first refresh
        // The first page of c1 fills three rows; the wait also needs the list back at rest before
        // a load can start.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 3 && pull.getScrollY() == pull.getHeight());
        pull.toLoad();
        // The second page adds two rows, and the second cell of the fifth row is 海岛.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 5);
        assertEquals("海岛", text(list.getAdapter().getView(4, null, list), R.id.recommend_cell_01, R.id.cell_name));
    }

    @Test
    public void feedAdsTakeEvenRowsInTurnAndLeaveShownOnesOut() throws Exception {
        WallpaperActivity activity = open("c1", "风景");
        ListView list = ((PullListView) activity.findViewById(R.id.wallpaper_category_list)).getListView();
        // The adapter's ad list and getAdPosition are reached directly, without any ad being
        // delivered.
        WallpaperCategoryFragment.CategoryAdapter adapter = (WallpaperCategoryFragment.CategoryAdapter) list.getAdapter();
        AdShow[] ads = new AdShow[3];
        for (int i = 0; i < ads.length; i++) {
            ads[i] = new AdShow();
            ads[i].adContainer = new RelativeLayout(activity);
            adapter.adList.add(ads[i]);
        }
        // Even row r takes ad r / 2, so row 4 takes ads[2], and row 6 gets null because there is
        // no fourth ad.
        assertSame(ads[0], adapter.getAdPosition(0));
        assertSame(ads[1], adapter.getAdPosition(2));
        assertSame(ads[2], adapter.getAdPosition(4));
        assertNull(adapter.getAdPosition(6));
        ads[1].isShowed = true;
        // An ad already shown is left out, so row 2 now gets none.
        assertNull(adapter.getAdPosition(2));

        // Rows 0 and 4 show their ads; row 2 hides because its ad is marked shown, odd rows never
        // take one, and row 6 has none.
        int[] expected = {View.VISIBLE, View.GONE, View.GONE, View.GONE, View.VISIBLE, View.GONE, View.GONE};
        for (int row = 0; row < expected.length; row++) {
            View view = adapter.getView(row, null, list);
            assertEquals("row " + row, expected[row], view.findViewById(R.id.ad_content).getVisibility());
            // The ad's container is moved into the row's ad_stream view.
            if (row == 4) assertSame(view.findViewById(R.id.ad_stream), ads[2].adContainer.getParent());
        }
        // a new row view for row 0 takes the ad over from the old one
        View again = adapter.getView(0, null, list);
        assertEquals(View.VISIBLE, again.findViewById(R.id.ad_content).getVisibility());
        assertSame(again.findViewById(R.id.ad_stream), ads[0].adContainer.getParent());
    }
}
