/*
 * Fetches the recommend list, category pages, the category list and the favourites list through
 * WallpaperDAO from a StubServer. It checks what each fetch returns and what it leaves in the
 * caches. The fetch calls take a user id, a width and a height, and the paged ones also take a
 * page number, with a category for the category pages.
 */
package com.prisanex.ccas.model.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prisanex.ccas.TestSupport;
import com.prisanex.ccas.model.dto.CategoryDTO;
import com.prisanex.ccas.model.dto.WallpaperDTO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import stubserver.StubServer;

/** The wallpaper list jobs through WallpaperDAO against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperDAOServerTest {

    private StubServer server;
    private WallpaperDAO dao;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        dao = WallpaperDAO.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        // the pulls counted by the lists upload in the background
        TestSupport.waitUploadDone();
        server.stop();
    }

    /**
     * Joins the ids of a list holding either DTO type. Any element that is not a WallpaperDTO is
     * cast to CategoryDTO, so a list of some other type throws ClassCastException.
     */
    private static String ids(ArrayList<?> list) {
        StringBuilder b = new StringBuilder();
        for (Object o : list)
            b.append(o instanceof WallpaperDTO ? ((WallpaperDTO) o).getId() : ((CategoryDTO) o).getId()).append(' ');
        return b.toString().trim();
    }

    @Test
    public void recommendAndCategoryPagesCacheTheFirstPage() throws Exception {
        ArrayList<WallpaperDTO> recommend = dao.fetchRecommendList("u1", 540, 960, 1);
        // Page 1 holds 21 items. Its order is cached for the user, and thumbnail URLs point at the
        // running server.
        assertEquals(21, recommend.size());
        assertEquals("雪山日出", recommend.get(0).getName());
        assertTrue(recommend.get(0).getThumbUrl().startsWith(server.url()));
        assertEquals(ids(recommend), ids(dao.getRecommendCache("u1")));
        // Page 2 returns only w22, yet the cache still holds 21 items, so only page 1 is cached.
        assertEquals("w22", ids(dao.fetchRecommendList("u1", 540, 960, 2)));
        assertEquals(21, dao.getRecommendCache("u1").size());

        assertEquals("w5 w6 w7 w8", ids(dao.fetchWallpaperList("u1", 540, 960, "c2", 1)));
        // The third cached item of category c2 carries score 5.
        assertEquals(5, dao.getWallpaperCache("u1", "c2").get(2).getScore());
        // An empty page 2 leaves the cached page 1 of c2 unchanged. The cache is kept per user, so
        // u2 has nothing.
        assertTrue(dao.fetchWallpaperList("u1", 540, 960, "c2", 2).isEmpty());
        assertEquals("w5 w6 w7 w8", ids(dao.getWallpaperCache("u1", "c2")));
        assertTrue(dao.getWallpaperCache("u2", "c2").isEmpty());
    }

    @Test
    public void categoryListIsFetchedAndCached() throws Exception {
        ArrayList<CategoryDTO> list = dao.fetchCategoryList();
        assertEquals("c1 c2 c3", ids(list));
        assertEquals("动物", list.get(1).getName());
        assertEquals("c1 c2 c3", ids(dao.getCategoryCache()));
    }

    @Test
    public void myListRefreshReplacesSyncedRowsAndKeepsFlagged() throws Exception {
        dao.addPaperFavorite("u1", "w3");
        // The 5 ms pause gives w7 a later timestamp than w3, which decides their order below.
        Thread.sleep(5);
        dao.addPaperFavorite("u1", "w7");
        // w1 is an unflagged local row and w9 is flagged with action 1. The refresh is expected to
        // drop w1, keep w9, and put the server's list (w7 then w3) in place of the synced rows.
        WallpaperDTO stale = new WallpaperDTO();
        stale.setId("w1");
        dao.addMyPaper("u1", stale);
        WallpaperDTO pending = new WallpaperDTO();
        pending.setId("w9");
        pending.setAction(1);
        dao.addMyPaper("u1", pending);

        dao.fetchMyPaperList("u1", 540, 960);
        ArrayList<WallpaperDTO> mine = dao.getMyPaperList("u1");
        assertEquals("w7 w3 w9", ids(mine));
        assertEquals("海豚", mine.get(0).getName());
        // Rows taken from the server come back with action 0, while w9 is still the row that
        // getProcessPaper returns.
        assertEquals(0, mine.get(0).getAction());
        assertEquals("w9", dao.getProcessPaper("u1").getId());
    }
}
