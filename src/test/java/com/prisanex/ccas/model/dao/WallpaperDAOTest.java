/*
 * Exercises the favourites table through WallpaperDAO and the content provider, and the JSON list
 * caches in CacheDAO, starting each test from resetApp. The tests use action 0 for a normal row
 * and 1 and 2 for rows flagged for processing. Rows with action 2 are hidden from getMyPaperList
 * and checkMyPaper but still returned by getProcessPaper.
 */
package com.prisanex.ccas.model.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.prisanex.ccas.AppContext;
import com.prisanex.ccas.TestSupport;
import com.prisanex.ccas.model.dto.WallpaperDTO;
import com.prisanex.ccas.model.sqlite.table.MyPaperTable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** The favourites table through the registered provider, and the list caches. */
@RunWith(RobolectricTestRunner.class)
public class WallpaperDAOTest {

    private WallpaperDAO dao;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        dao = WallpaperDAO.getInstance();
    }

    /**
     * Adds one favourite for uid with the given id, timestamp and action. The name is a fixed
     * prefix followed by the id.
     */
    private void add(String uid, String id, long time, int action) {
        WallpaperDTO dto = new WallpaperDTO();
        dto.setId(id);
        dto.setName("名" + id);
        dto.setTimestamp(time);
        dto.setAction(action);
        dao.addMyPaper(uid, dto);
    }

    private static String ids(ArrayList<WallpaperDTO> list) {
        StringBuilder b = new StringBuilder();
        for (WallpaperDTO dto : list)
            b.append(dto.getId()).append(' ');
        return b.toString().trim();
    }

    @Test
    public void myPapersNewestFirstDeletedHiddenOldestFlaggedProcessedClearKeepsFlagged() {
        add("u1", "a", 100, 0);
        add("u1", "b", 300, 1);
        add("u1", "c", 200, 2);
        add("u1", "d", 400, 0);
        add("u1", "e", 50, 1);
        add("u2", "x", 10, 2);

        // The list is newest first by timestamp: d (400), b (300), a (100), e (50). c is left out
        // because it has action 2, and u2's row is not mixed in.
        assertEquals("d b a e", ids(dao.getMyPaperList("u1")));
        // the provider keeps a caller's sort order
        try (Cursor c = AppContext.getContext().getContentResolver().query(MyPaperTable.URI,
                new String[]{MyPaperTable.PAPER_ID}, null, null, MyPaperTable.TIME_STAMP + " DESC")) {
            assertTrue(c.moveToFirst());
            assertEquals("d", c.getString(0));
        }
        assertTrue(dao.checkMyPaper("u1", "a"));
        assertFalse(dao.checkMyPaper("u1", "c"));
        assertFalse(dao.checkMyPaper("u2", "a"));
        // getProcessPaper gives the oldest flagged row. e (50) comes first. Once e is marked
        // normal, c (200) is next. Once c is removed from the database, b (300) is next.
        assertEquals("e", dao.getProcessPaper("u1").getId());
        dao.markAsNormal("u1", "e");
        assertEquals("c", dao.getProcessPaper("u1").getId());
        dao.deleteMyPaperFromDB("u1", "c");
        assertEquals("b", dao.getProcessPaper("u1").getId());
        assertEquals(1, dao.getProcessPaper("u1").getAction());

        // re-adding an existing paper keeps its flag
        add("u1", "b", 500, 0);
        // b was re-added with action 0 and timestamp 500, yet it is still flagged with action 1.
        assertEquals(1, dao.getProcessPaper("u1").getAction());

        // Clearing u1's list drops its normal rows (a, d and the now normal e) but keeps the
        // flagged b. u2's row is untouched.
        MyPaperTable.clearMyPaperList(AppContext.getContext().getContentResolver(), "u1");
        assertEquals("b", ids(dao.getMyPaperList("u1")));
        assertEquals("x", dao.getProcessPaper("u2").getId());
    }

    @Test
    public void deleteMyPaperMarksQuotedIds() {
        add("u1", "a", 1, 0);
        // An id containing a single quote checks that the delete handles quoted ids.
        add("u1", "o'neil", 2, 0);
        add("u1", "b", 3, 0);
        dao.deleteMyPaper("u1", new HashSet<String>(Arrays.asList("a", "o'neil")));
        assertEquals("b", ids(dao.getMyPaperList("u1")));
        assertFalse(dao.checkMyPaper("u1", "o'neil"));
        // The deleted rows are flagged with 2 and hidden. The oldest of them, a at timestamp 1, is
        // the next row to process.
        WallpaperDTO first = dao.getProcessPaper("u1");
        assertEquals("a", first.getId());
        assertEquals(2, first.getAction());
    }

    @Test
    public void listCachesReadBackAndBrokenOnesDropped() {
        // Raw JSON is written under each cache key and read back as DTOs. A user with no entry
        // gets an empty list.
        CacheDAO.saveString("WallpaperDAO.RECOMMEND_LIST_u1", "[{\"id\":\"w1\",\"name\":\"雪山日出\",\"score\":5}]");
        ArrayList<WallpaperDTO> list = dao.getRecommendCache("u1");
        assertEquals(1, list.size());
        assertEquals("雪山日出", list.get(0).getName());
        assertEquals(5, list.get(0).getScore());
        assertTrue(dao.getRecommendCache("u2").isEmpty());
        CacheDAO.saveString("WallpaperDAO.WALLPAPER_LIST_u1_c1", "[{\"id\":\"w2\"},{\"id\":\"w3\"}]");
        assertEquals("w2 w3", ids(dao.getWallpaperCache("u1", "c1")));
        CacheDAO.saveString("WallpaperDAO.CATEGORY_LIST", "[{\"id\":\"c1\",\"name\":\"风景\"}]");
        assertEquals("风景", dao.getCategoryCache().get(0).getName());

        // Three broken entries: text that is not JSON, an item without an id, and an object where
        // an array is expected. Each read returns an empty list and removes its key, as the null
        // checks below show.
        CacheDAO.saveString("WallpaperDAO.RECOMMEND_LIST_u1", "<html>");
        CacheDAO.saveString("WallpaperDAO.WALLPAPER_LIST_u1_c1", "[{\"name\":\"no id\"}]");
        CacheDAO.saveString("WallpaperDAO.CATEGORY_LIST", "{}");
        assertTrue(dao.getRecommendCache("u1").isEmpty());
        assertTrue(dao.getWallpaperCache("u1", "c1").isEmpty());
        assertTrue(dao.getCategoryCache().isEmpty());
        assertNull(CacheDAO.getString("WallpaperDAO.RECOMMEND_LIST_u1", null));
        assertNull(CacheDAO.getString("WallpaperDAO.WALLPAPER_LIST_u1_c1", null));
        assertNull(CacheDAO.getString("WallpaperDAO.CATEGORY_LIST", null));
    }
}
