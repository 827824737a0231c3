/*
 * Opens WallpaperActivity in browser mode on one category's wallpapers, fetched from a stub server
 * started for each test, as the recommend list would open it. The tests swipe and tap through the
 * pages, checking the cost label, the enabled buttons and the CLICK counts, and that the photo is
 * written whole to the bitmap cache folder. They check that setting a wallpaper stores it in the
 * user's list, uploads a SET count, sets the device wallpaper and stops the change timer, and that
 * sharing goes either to a platform or through the system chooser. A count may sit in CountTable
 * or already be on the server, so counted() searches both places.
 */
package com.prisanex.ccas.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisanex.ccas.R;
import com.prisanex.ccas.TestSupport;
import com.prisanex.ccas.model.dao.SystemDAO;
import com.prisanex.ccas.model.dao.UserDAO;
import com.prisanex.ccas.model.dao.WallpaperDAO;
import com.prisanex.ccas.model.dto.WallpaperDTO;
import com.prisanex.ccas.model.sqlite.table.CountTable;
import com.prisanex.ccas.ui.activity.WallpaperActivity;
import com.prisanex.ccas.util.BitmapLoader;
import com.prisanex.ccas.util.FileUtils;
import com.prisanex.ccas.util.HttpExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperBrowserFragmentTest.SizedWallpaperManager.class)
public class WallpaperBrowserFragmentTest {

    /** Robolectric's WallpaperManager asks for no size (0 x 0); a device asks for about its screen. */
    @Implements(WallpaperManager.class)
    public static class SizedWallpaperManager extends ShadowWallpaperManager {
        /**
         * Fixed non-zero sizes are returned on every call, in place of the shadow's 0 x 0.
         */
        @Implementation
        protected int getDesiredMinimumWidth() {
            return 96;
        }

        @Implementation
        protected int getDesiredMinimumHeight() {
            return 160;
        }
    }

    private StubServer server;
    private Application app;
    private String uid;
    private ArrayList<WallpaperDTO> papers;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        uid = UserDAO.getInstance().getUser().getUuid();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the browser as the recommend list does, on the given category's wallpapers. */
    private WallpaperActivity open(String label, int index) throws Exception {
        // Page 1 of the label's wallpapers is fetched at 480 x 800; it is kept in papers so that
        // photo() and waitForPhoto() can look up the same items by index.
        papers = WallpaperDAO.getInstance().fetchWallpaperList(uid, 480, 800, label, 1);
        Intent intent = new Intent(app, WallpaperActivity.class);
        intent.setAction(WallpaperBrowserFragment.class.getSimpleName());
        intent.putExtra("WallpaperDTO", papers);
        intent.putExtra("index", index);
        intent.putExtra("category_id", label);
        return Robolectric.buildActivity(WallpaperActivity.class, intent).setup().get();
    }

    private File photo(int index) throws Exception {
        // Gives the cache file that FileUtils makes for the wallpaper's photo URL.
        return FileUtils.createBitmapFile(papers.get(index).getPhotoUrl());
    }

    /** Waits until the browser has loaded the whole photo into the bitmap cache folder. */
    private void waitForPhoto(int index) throws Exception {
        // The expected length is that of the stub server's source png for this id, so a file still
        // being written does not count as loaded.
        long size = new File("stubs/stubserver/data/" + papers.get(index).getId() + ".png").length();
        TestSupport.waitFor(() -> photo(index).length() == size);
    }

    /** A count is either still stored or already uploaded to the server. */
    private boolean counted(String id, String label, String type) throws Exception {
        // First looks for a stored count matching the wallpaper, the category and the action.
        try (Cursor c = app.getContentResolver().query(CountTable.URI, null,
                "paper_id=? AND category_id=? AND flag_action=?", new String[]{id, label, type}, null)) {
            if (c.getCount() > 0) return true;
        }
        // If nothing is stored, searches the uploaded stats: each upload's first adCounts entry
        // holds items with id and labelId, and the action must appear as a quoted string in
        // statNodes.
        for (JSONObject stat : server.stats()) {
            JSONArray items = stat.getJSONArray("adCounts").getJSONObject(0).getJSONArray("adCountList");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item.getString("id").equals(id) && item.getString("labelId").equals(label)
                        && item.getJSONArray("statNodes").toString().contains("\"" + type + "\"")) return true;
            }
        }
        return false;
    }

    @Test
    public void pagesByButtonsAndSwipeShowingCostCountingClicksAndCachingPhoto() throws Exception {
        WallpaperActivity activity = open("c3", 0); // w9 free, w10 free, w11 5, w12 10
        ViewPager pager = activity.findViewById(R.id.browser_view_pager);
        TextView score = activity.findViewById(R.id.browser_score);
        assertEquals("免费", score.getText().toString());
        // On the first page only the right button is enabled.
        assertFalse(activity.findViewById(R.id.browser_btn_left).isEnabled());
        assertTrue(activity.findViewById(R.id.browser_btn_right).isEnabled());

        pager.beginFakeDrag(); // a swipe to the left
        // Four drags of a sixth of the width each move two thirds of a page left, with 20 ms
        // between them so the drag has a speed; the pager lands on page 1.
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            pager.fakeDragBy(-pager.getWidth() / 6f);
        }
        pager.endFakeDrag();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("免费", score.getText().toString());
        assertTrue(activity.findViewById(R.id.browser_btn_left).isEnabled());

        activity.findViewById(R.id.browser_btn_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("-5", score.getText().toString());
        activity.findViewById(R.id.browser_btn_right).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Two taps on the right button from page 1 reach page 3, the last, where the right button
        // is disabled.
        assertEquals(3, pager.getCurrentItem());
        assertEquals("-10", score.getText().toString());
        assertFalse(activity.findViewById(R.id.browser_btn_right).isEnabled());

        // Every page shown is counted as a CLICK, the first one too.
        for (String id : new String[]{"w9", "w10", "w11", "w12"})
            assertTrue(id, counted(id, "c3", "CLICK"));
        waitForPhoto(3);

        // the photo shown stays drawable when the main screen's close empties the memory cache
        ImageView shown = null;
        // Each pager child carries its ImageView as a tag, and the image's content description
        // holds the path of the file it shows; this finds the view for photo 3.
        for (int i = 0; i < pager.getChildCount(); i++) {
            ImageView image = (ImageView) pager.getChildAt(i).getTag(R.id.item_browser_image);
            if (photo(3).getPath().equals(image.getContentDescription())) shown = image;
        }
        // An effectively final copy is needed for the lambda.
        ImageView photoView = shown;
        TestSupport.waitFor(() -> photoView.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photoView.getDrawable()).getBitmap() != null);
        // The bitmap is taken before the cache is cleared, so the check is on the same object.
        Bitmap bitmap = ((BitmapDrawable) photoView.getDrawable()).getBitmap();
        BitmapLoader.getInstance().clearCache();
        assertFalse(bitmap.isRecycled());
    }

    @Test
    public void setAsWallpaperStoresSyncsCountsAndSetsDevice() throws Exception {
        // A one-hour timer is set so that setting a wallpaper can be seen to reset it to 0.
        SystemDAO.getInstance().setTimerConfig(3600 * 1000);
        WallpaperActivity activity = open("c1", 2); // w3, cost 5
        waitForPhoto(2);

        activity.findViewById(R.id.browser_btn_set).performClick();
        TestSupport.waitFor(() -> "壁纸设置成功".equals(ShadowToast.getTextOfLatestToast()));
        // The set wallpaper comes first in the user's own list.
        assertEquals("w3", WallpaperDAO.getInstance().getMyPaperList(uid).get(0).getId());
        assertTrue(counted("w3", "c1", "SET"));
        // The device wallpaper is read back from the WallpaperManager shadow.
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertEquals(0, SystemDAO.getInstance().getTimerConfig());
        assertEquals("INTENT_TIMER_CONFIG_CHANGE", shadowOf(app).getNextStartedService().getAction());

        JSONObject request = new JSONObject().put("uid", uid);
        // The server's list is updated in the background, so the test polls it until w3 appears.
        TestSupport.waitFor(() -> HttpExecutor.executeJsonPostRequest(server.url() + "/qt/api/v1/mylist", request)
                .getJSONArray("data").toString().contains("\"w3\""));
    }

    @Test
    public void sharesToPlatformOrThroughChooser() throws Exception {
        WallpaperActivity activity = open("c2", 1); // w6
        waitForPhoto(1);

        activity.findViewById(R.id.browser_btn_share).performClick();
        // Choosing a platform closes the dialog and logs the share under the OnekeyShare tag.
        ShadowDialog.getLatestDialog().findViewById(R.id.share_btn_weibo).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(ShadowLog.getLogsForTag("OnekeyShare").get(0).msg.contains("platform=SinaWeibo"));

        activity.findViewById(R.id.browser_btn_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.share_btn_local).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a send intent whose stream is the file Uri of the cached photo.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(photo(1)), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(counted("w6", "c2", "SHARE"));
    }
}
