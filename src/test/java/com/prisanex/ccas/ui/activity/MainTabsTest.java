/*
 * Drives the main screen under Robolectric against a stub server that is started before each test
 * and stopped after it. The tests check that the recommend list and the category grid first show
 * cached JSON and then the server's data after a refresh, and that taps open WallpaperActivity
 * with the right action and extras. They also check that the tags and the pager keep each other in
 * step, and that paging asks for following pages and drops wallpapers already shown. start() must
 * run before any view lookup; pull() waits out a refresh or load, and rows() flattens the list to
 * text for comparison.
 */
package com.prisanex.ccas.ui.activity;

import static com.prisanex.ccas.ui.activity.MainActivityTest.texts;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.prisanex.ccas.R;
import com.prisanex.ccas.TestSupport;
import com.prisanex.ccas.model.dao.CacheDAO;
import com.prisanex.ccas.model.dao.UserDAO;
import com.prisanex.ccas.model.dto.CategoryDTO;
import com.prisanex.ccas.model.dto.WallpaperDTO;
import com.prisanex.ccas.ui.fragment.WallpaperBrowserFragment;
import com.prisanex.ccas.ui.fragment.WallpaperCategoryFragment;
import com.prisanex.ccas.ui.widget.PullGridView;
import com.prisanex.ccas.ui.widget.PullListView;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {

    private StubServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds and sets up MainActivity, then drains every started activity so that later
     * getNextStartedActivity calls return only what the test itself triggers; the final 100 ms
     * lets work posted at start run.
     */
    private void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        while (shadowOf(main).getNextStartedActivity() != null) ; // the splash and, at first, the introduction
        idle(100);
    }

    /**
     * Moves the main looper clock forward by ms and runs every task due by then; idle(0) runs only
     * tasks already due.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs a pull (or the delayed first refresh) until its busy view is hidden and the list rests. */
    private static void pull(ViewGroup pullView, Runnable action, int busyId) throws Exception {
        View busy = pullView.findViewById(busyId);
        // The header is the first child of the pull view's first child; a scroll offset equal to
        // its height is taken as the resting position.
        View header = ((ViewGroup) pullView.getChildAt(0)).getChildAt(0);
        Callable<Boolean> done = () -> busy.getVisibility() != View.VISIBLE && pullView.getScrollY() == header.getHeight();
        action.run();
        do { // the list scrolls back in steps from another thread
            // One wait is not enough: after done first holds, the 600 ms sleep lets further scroll
            // steps post, idle(0) runs them, and the loop repeats if they moved the list away from
            // rest again.
            TestSupport.waitFor(done);
            Thread.sleep(600);
            idle(0);
        } while (!done.call());
    }

    /**
     * Starts after the header views, because the adapter count includes them, and builds each row
     * fresh from the adapter so rows off screen count too; each row ends in "| ", so one cached
     * wallpaper gives "缓存壁纸 -5 | ".
     */
    private static String rows(ListView list) {
        StringBuilder out = new StringBuilder();
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++)
            out.append(texts(list.getAdapter().getView(i, null, list))).append("| ");
        return out.toString();
    }

    @Test
    public void recommendShowsTheCacheThenTheServerAndOpensTheBrowser() throws Exception {
        // The key carries the current user's uuid; a score of 5 is shown as "-5", while score 0
        // shows as 免费 in the server page below.
        CacheDAO.saveString("WallpaperDAO.RECOMMEND_LIST_" + UserDAO.getInstance().getUser().getUuid(),
                "[{\"id\":\"x1\",\"name\":\"缓存壁纸\",\"score\":5}]");
        start();
        PullListView pullView = main.findViewById(R.id.recommend_list);
        ListView list = pullView.getListView();
        assertEquals("缓存壁纸 -5 | ", rows(list));
        assertEquals("游客 积分：0 兑换 更多 ", texts(list.getChildAt(0))); // the user's header

        // The action only advances the clock 500 ms, so the refresh waited on is the one the
        // screen schedules for itself.
        pull(pullView, () -> idle(500), R.id.header_refresh_layout);
        // Seven rows of three make the 21 wallpapers of the first page.
        String page1 = "雪山日出 免费 湖光秋色 免费 林间小路 -5 | 海边黄昏 -10 熊猫 免费 小猫 免费 | "
                + "海豚 -5 雄鹰 -10 城市夜景 免费 | 老街 免费 高楼 -5 大桥 -10 | 晨雾 免费 草原 -5 瀑布 免费 | "
                + "沙漠 -10 星空 免费 麦田 -5 | 雪松 免费 峡谷 -10 花海 免费 | ";
        assertEquals(page1, rows(list));

        // List child 0 is the user header, so child 2 is the second wallpaper row and cell 01 its
        // middle cell: index 3 × 1 + 1 = 4, which is 熊猫.
        list.getChildAt(2).findViewById(R.id.recommend_cell_01).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(WallpaperBrowserFragment.class.getSimpleName(), intent.getAction());
        assertEquals(4, intent.getIntExtra("index", -1));
        ArrayList<WallpaperDTO> sent = intent.getParcelableArrayListExtra("WallpaperDTO");
        assertEquals("熊猫", sent.get(4).getName());
        // The whole loaded list of 21 is sent, with the index picking the tapped one.
        assertEquals(21, sent.size());

        pull(pullView, pullView::toLoad, R.id.footer_refresh_progress); // a pull up brings the second page
        assertEquals(page1 + "海岛 -5 | ", rows(list));
    }

    @Test
    public void categoryGridShowsTheCacheThenTheServerAndOpensACategory() throws Exception {
        // Unlike the recommend key, the category cache key holds no user id.
        CacheDAO.saveString("WallpaperDAO.CATEGORY_LIST", "[{\"id\":\"c9\",\"name\":\"缓存分类\"}]");
        start();
        PullGridView pullView = main.findViewById(R.id.category_grid);
        GridView grid = pullView.getGridView();
        assertEquals(2, grid.getNumColumns());
        assertEquals("缓存分类 ", texts(grid));

        pull(pullView, () -> idle(500), R.id.header_refresh_layout);
        assertEquals("风景 动物 城市 ", texts(grid));
        // Child 1 is the second category, 动物, whose server id is c2.
        grid.getChildAt(1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WallpaperActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(WallpaperCategoryFragment.class.getSimpleName(), intent.getAction());
        CategoryDTO category = intent.getParcelableExtra("CategoryDTO");
        assertEquals("c2", category.getId());
        assertEquals("动物", category.getName());
    }

    @Test
    public void tagsMoveThePagerAndThePagerMovesTheHighlight() {
        start();
        ViewPager pager = main.findViewById(R.id.main_body_page);
        View[] tags = {main.findViewById(R.id.main_tag_recommend), main.findViewById(R.id.main_tag_category),
                main.findViewById(R.id.main_tag_score)};
        // Tags are clicked in reverse order so that each step moves the pager away from the page
        // it was on.
        for (int page : new int[]{2, 1, 0}) {
            tags[page].performClick();
            // A full second lets the pager's move settle before the current item and the
            // highlights are read.
            idle(1000);
            assertEquals(page, pager.getCurrentItem());
            for (int i = 0; i < 3; i++)
                assertEquals(i == page, tags[i].isSelected());
        }
        // Moving the pager directly, not by a tag, must still move the highlight.
        pager.setCurrentItem(2);
        idle(1000);
        assertTrue(tags[2].isSelected() && !tags[0].isSelected());
    }

    @Test
    public void recommendPagesFollowOnAndDropRepeats() throws Exception {
        // The server handler adds pages on its own thread while the test thread reads them, hence
        // the synchronized list.
        List<Integer> asked = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system pick a free port, read back when the server address is stored.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/", ex -> {
            try {
                JSONArray data = new JSONArray();
                // Only the list path returns wallpapers; any other path gets success with empty
                // data.
                if (ex.getRequestURI().getPath().equals("/qt/api/v1/list")) {
                    int page = new JSONObject(new String(ex.getRequestBody().readAllBytes(), UTF_8)).getInt("page");
                    asked.add(page);
                    // Page 1 gives a to d, page 2 repeats d and adds e, and every later page is
                    // empty.
                    for (String id : page == 1 ? "a b c d".split(" ") : page == 2 ? new String[]{"d", "e"} : new String[0])
                        data.put(new JSONObject().put("id", id).put("name", id).put("score", 0));
                }
                byte[] body = new JSONObject().put("success", true).put("data", data).toString().getBytes(UTF_8);
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
            } catch (Exception e) {
                // Any failure in building the reply answers 500 with no body.
                ex.sendResponseHeaders(500, -1);
            }
            ex.close();
        });
        http.start();
        try {
            // This cache key is set to this server's address so that the requests asserted below
            // reach it.
            CacheDAO.saveString("Config.SERVER_URL", "http://127.0.0.1:" + http.getAddress().getPort());
            start();
            PullListView pullView = main.findViewById(R.id.recommend_list);
            ListView list = pullView.getListView();
            pull(pullView, () -> idle(500), R.id.header_refresh_layout);
            // Four wallpapers at three per row make "a b c" and then "d" alone.
            assertEquals("a 免费 b 免费 c 免费 | d 免费 | ", rows(list));
            pull(pullView, pullView::toLoad, R.id.footer_refresh_progress);
            // Page 2 adds only e, because d is already shown, so d and e share the second row.
            assertEquals("a 免费 b 免费 c 免费 | d 免费 e 免费 | ", rows(list));
            pull(pullView, pullView::toLoad, R.id.footer_refresh_progress);
            // The empty third page leaves the rows as they were.
            assertEquals("a 免费 b 免费 c 免费 | d 免费 e 免费 | ", rows(list));
            pull(pullView, pullView::toRefresh, R.id.header_refresh_layout);
            // A refresh starts over at page 1 and replaces the rows; the pages asked for so far
            // are the failure message.
            assertEquals(asked.toString(), "a 免费 b 免费 c 免费 | d 免费 | ", rows(list));
            pull(pullView, pullView::toLoad, R.id.footer_refresh_progress);
            assertEquals("a 免费 b 免费 c 免费 | d 免费 e 免费 | ", rows(list));
            // The server saw pages 1, 2 and 3, then 1 again after the refresh, and then 2.
            assertEquals(Arrays.asList(1, 2, 3, 1, 2), asked);
        } finally {
            http.stop(0);
        }
    }
}
