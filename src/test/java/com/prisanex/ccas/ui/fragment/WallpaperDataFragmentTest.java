/*
 * Drives the my-wallpapers page of WallpaperActivity under Robolectric against a stub server that
 * setUp starts and tearDown stops around each test. Wallpapers reach the page in one of two ways:
 * as server favourites, posted with the current user's uid and pulled in by the page's delayed
 * refresh, or stored locally through WallpaperDAO before the activity opens. openMyWallpapers must
 * run before shown, deleteItem or text, since they read the activity it stores. The tests cover
 * opening the browser, the select page's button texts, setting one wallpaper or a rotation, and
 * deleting with sync back to the server.
 */
package com.prisanex.ccas.ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.prisanex.ccas.R;
import com.prisanex.ccas.TestSupport;
import com.prisanex.ccas.model.dao.SystemDAO;
import com.prisanex.ccas.model.dao.UserDAO;
import com.prisanex.ccas.model.dao.WallpaperDAO;
import com.prisanex.ccas.model.dto.WallpaperDTO;
import com.prisanex.ccas.ui.activity.WallpaperActivity;
import com.prisanex.ccas.ui.widget.PullGridView;
import com.prisanex.ccas.util.FileUtils;
import com.prisanex.ccas.util.HttpExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.TreeSet;

import stubserver.StubServer;

/**
 * Every test here runs with the wallpaper-manager shadow declared in WallpaperBrowserFragmentTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WallpaperBrowserFragmentTest.SizedWallpaperManager.class)
public class WallpaperDataFragmentTest {

    private StubServer server;
    private Application app;
    /**
     * Read once per test; post sends it with each request and the DAO calls pass it too, so server
     * and local data belong to the same user.
     */
    private String uid;
    /**
     * Set only by openMyWallpapers; shown dereferences it.
     */
    private WallpaperActivity activity;

    @Before
    public void setUp() throws Exception {
        // A fresh stub server per test, stopped in tearDown, so favourites and deletions from one
        // test do not reach the next.
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        uid = UserDAO.getInstance().getUser().getUuid();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private JSONObject post(String api, JSONObject request) throws Exception {
        // put adds uid to the caller's object and returns it, so post("mylist", new JSONObject())
        // sends {"uid": uid} to server.url() + "/qt/api/v1/mylist".
        return HttpExecutor.executeJsonPostRequest(server.url() + "/qt/api/v1/" + api, request.put("uid", uid));
    }

    private void favourite(String... ids) throws Exception {
        for (String id : ids) {
            post("managerPaper", new JSONObject().put("wallpaperId", id).put("action", "add"));
            Thread.sleep(5); // each its own time: the list is newest first
        }
    }

    /** Opens my wallpapers as the main screen's title button does; an empty list refreshes from the server. */
    private GridView openMyWallpapers() throws Exception {
        // The action carries the fragment's simple class name, which is how this intent names the
        // page to open.
        Intent intent = new Intent(app, WallpaperActivity.class).setAction(WallpaperDataFragment.class.getSimpleName());
        // setup() runs create, start and resume, so the fragment's views exist before
        // findViewById.
        activity = Robolectric.buildActivity(WallpaperActivity.class, intent).setup().get();
        // PullGridView wraps the grid; the assertions read the inner GridView's children and
        // adapter.
        return ((PullGridView) activity.findViewById(R.id.wallpaper_data_grid)).getGridView();
    }

    private Fragment shown() {
        // Idling first commits pending fragment transactions; the first fragment that is not
        // hidden wins, and null comes back if all are hidden.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (!f.isHidden()) return f;
        return null;
    }

    private View deleteItem(int position) {
        return ((GridView) shown().getView().findViewById(R.id.wallpaper_delete_grid)).getChildAt(position);
    }

    private String text(int id) {
        return ((TextView) shown().getView().findViewById(id)).getText().toString();
    }

    @Test
    public void myWallpapersRefreshFromServerOpenBrowserAndSelectPage() throws Exception {
        // Stored only on the server, so the grid fills only through the page's refresh.
        favourite("w2", "w9");
        GridView grid = openMyWallpapers();
        // The right title button stays hidden while the list is empty and shows once items arrive.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.title_btn_right).getVisibility());
        // Without advancing the clock the delayed refresh never runs, and the waitFor below would
        // time out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)); // the delayed refresh
        // The refresh finishes asynchronously, so the child count is polled rather than read once.
        TestSupport.waitFor(() -> grid.getChildCount() == 2);
        assertEquals("w9", ((WallpaperDTO) grid.getAdapter().getItem(0)).getId()); // newest first
        assertEquals(View.VISIBLE, activity.findViewById(R.id.title_btn_right).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.wallpaper_empty).getVisibility());

        // Child 1 is w2, the older favourite.
        grid.getChildAt(1).performClick();
        WallpaperBrowserFragment browser = (WallpaperBrowserFragment) shown();
        // The browser is opened at the clicked position.
        assertEquals(1, browser.getArguments().getInt("index"));
        assertEquals(View.INVISIBLE, browser.getView().findViewById(R.id.browser_score).getVisibility()); // free
        browser.getView().findViewById(R.id.title_btn_left).performClick();
        assertTrue(shown() instanceof WallpaperDataFragment);

        // A long click opens the select page with the pressed item already ticked; with one of two
        // ticked the title still offers select all.
        grid.getChildAt(1).performLongClick();
        assertTrue(shown() instanceof WallpaperDeleteFragment);
        assertTrue(deleteItem(1).findViewById(R.id.delete_checkbox).isSelected());
        assertEquals("全选", text(R.id.title_select));
    }

    @Test
    public void selectPageSetsSeveralAsRotationOrOneAsWallpaper() throws Exception {
        // Stored locally before the page opens, so the list is not empty and no server refresh is
        // needed.
        for (WallpaperDTO dto : WallpaperDAO.getInstance().fetchWallpaperList(uid, 480, 800, "c2", 1))
            WallpaperDAO.getInstance().addMyPaper(uid, dto); // w5..w8, stored before
        GridView grid = openMyWallpapers();
        // The right title button opens the select page.
        activity.findViewById(R.id.title_btn_right).performClick();
        shown().getView().findViewById(R.id.title_btn_right).performClick(); // select all
        // With all four ticked, this button sets a timed rotation rather than a single wallpaper.
        shown().getView().findViewById(R.id.wallpaper_btn_set_timer).performClick();
        TestSupport.waitFor(() -> shown() instanceof WallpaperDataFragment);
        assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
        // All four files are expected in the folder that createWallpaperFile uses for w5, and
        // nothing else.
        String[] names = new File(FileUtils.createWallpaperFile("w5").getParent()).list();
        Arrays.sort(names);
        assertArrayEquals(new String[]{"w5", "w6", "w7", "w8"}, names);
        assertEquals(new TreeSet<>(Arrays.asList(names)), new TreeSet<>(SystemDAO.getInstance().getTimerSet()));
        // 3600 * 1000 = 3,600,000 ms, one hour.
        assertEquals(3600 * 1000, SystemDAO.getInstance().getTimerConfig());
        assertEquals("INTENT_TIMER_WALLPAPER_CHANGE", shadowOf(app).getNextStartedService().getAction());

        grid.getChildAt(1).performLongClick(); // w7 alone (the list is w8, w7, w6, w5)
        shown().getView().findViewById(R.id.wallpaper_btn_set_timer).performClick();
        TestSupport.waitFor(() -> shown() instanceof WallpaperDataFragment);
        // Setting one wallpaper writes the system wallpaper, leaves only w7's file in the folder
        // and clears the timer set and interval (0).
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertArrayEquals(new String[]{"w7"}, FileUtils.createWallpaperFile("w7").getParentFile().list());
        assertTrue(SystemDAO.getInstance().getTimerSet().isEmpty());
        assertEquals(0, SystemDAO.getInstance().getTimerConfig());
    }

    @Test
    public void selectPageDeletesAndSyncsToServer() throws Exception {
        // Posted oldest first, so the grid shows w10, w5, w1.
        favourite("w1", "w5", "w10");
        GridView grid = openMyWallpapers();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        TestSupport.waitFor(() -> grid.getChildCount() == 3);
        grid.getChildAt(0).performLongClick(); // w10
        // Position 2 of the select grid is w1, so w10 and w1 are ticked.
        deleteItem(2).performClick(); // and w1
        shown().getView().findViewById(R.id.wallpaper_btn_del).performClick();
        // The delete button first asks for confirmation; its right button confirms.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn_right).performClick();
        // Only w5 is left, and it is not ticked, so the title offers select all again.
        assertEquals(1, ((GridView) shown().getView().findViewById(R.id.wallpaper_delete_grid)).getAdapter().getCount());
        assertEquals("全选", text(R.id.title_select));

        // The server sync runs in the background, so mylist is polled until one entry remains.
        TestSupport.waitFor(() -> post("mylist", new JSONObject()).getJSONArray("data").length() == 1);
        assertEquals("w5", post("mylist", new JSONObject()).getJSONArray("data").getJSONObject(0).getString("id"));
        shown().getView().findViewById(R.id.title_btn_left).performClick();
        assertTrue(shown() instanceof WallpaperDataFragment);
        // The list page shows the deletion on return; grid is the same view captured at the start.
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void selectPageButtonTextsFollowTheSelection() throws Exception {
        // Three local wallpapers, enough to reach the all-selected state one tick at a time.
        for (WallpaperDTO dto : WallpaperDAO.getInstance().fetchWallpaperList(uid, 480, 800, "c1", 1).subList(0, 3))
            WallpaperDAO.getInstance().addMyPaper(uid, dto);
        openMyWallpapers();
        activity.findViewById(R.id.title_btn_right).performClick();
        // Nothing is ticked at first: the title offers select all and the button sets a single
        // wallpaper.
        assertEquals("全选", text(R.id.title_select));
        assertEquals("设为壁纸", text(R.id.wallpaper_btn_set_timer));
        shown().getView().findViewById(R.id.wallpaper_btn_del).performClick();
        assertEquals("请选择壁纸", ShadowToast.getTextOfLatestToast());
        // Deleting with nothing ticked only shows a toast and opens no confirmation dialog.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());

        deleteItem(0).performClick();
        assertEquals("设为壁纸", text(R.id.wallpaper_btn_set_timer));
        deleteItem(1).performClick();
        // Two ticked switch the button to timed rotation.
        assertEquals("定时轮播", text(R.id.wallpaper_btn_set_timer));
        assertEquals("全选", text(R.id.title_select));
        deleteItem(2).performClick();
        // Once all three are ticked the title offers select none.
        assertEquals("全不选", text(R.id.title_select));
        deleteItem(2).performClick(); // taking one off again
        assertEquals("全选", text(R.id.title_select));
        assertTrue(deleteItem(1).findViewById(R.id.delete_checkbox).isSelected());

        shown().getView().findViewById(R.id.title_btn_right).performClick(); // all
        shown().getView().findViewById(R.id.title_btn_right).performClick(); // none
        assertEquals("全选", text(R.id.title_select));
        assertEquals("设为壁纸", text(R.id.wallpaper_btn_set_timer));
        assertFalse(deleteItem(0).findViewById(R.id.delete_checkbox).isSelected());
        // Setting with nothing ticked is refused with the same toast as deleting.
        shown().getView().findViewById(R.id.wallpaper_btn_set_timer).performClick();
        assertEquals("请选择壁纸", ShadowToast.getTextOfLatestToast());
    }
}
