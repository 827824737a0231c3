/*
 * Checks how CountDAO folds single count rows into upload groups, one per paper and label, and how
 * it limits and clears rows by id. Each test starts from resetApp, so row ids begin at 1 and the
 * worked numbers below hold. tearDown waits for the upload that the add calls start, so that one
 * test's upload does not run into the next test.
 */
package com.prisanex.ccas.model.dao;

import static org.junit.Assert.assertEquals;

import com.prisanex.ccas.TestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TreeMap;

/** The counts table through CountDAO; uploads fail (nothing listens on port 1), so rows stay. */
@RunWith(RobolectricTestRunner.class)
public class CountDAOTest {

    private CountDAO dao;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
        CacheDAO.saveString("Config.SERVER_URL", "http://127.0.0.1:1");
        dao = CountDAO.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.waitUploadDone();
    }

    /** "paper/label:TYPE=n,..." per group, in the array's order. */
    private static String groups(JSONArray array) throws Exception {
        // Prints each group as "paper/label:{TYPE=n, ...}", for example "w1/c1:{CLICK=1, PULL=2}".
        // The TreeMap sorts the types by name, so the output does not depend on the order of
        // statNodes. optString turns a missing labelId into an empty string.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            TreeMap<String, Integer> nodes = new TreeMap<>();
            JSONArray statNodes = o.getJSONArray("statNodes");
            for (int j = 0; j < statNodes.length(); j++)
                nodes.put(statNodes.getJSONObject(j).getString("type"), statNodes.getJSONObject(j).getInt("count"));
            b.append(o.getString("id")).append('/').append(o.optString("labelId")).append(':').append(nodes).append(' ');
        }
        return b.toString().trim();
    }

    @Test
    public void groupsPerPaperAndLabelAndClearsUpToId() throws Exception {
        dao.addPullCount("w2", "0");
        dao.addPullCount("w1", "c1");
        dao.addClickCount("w1", "c1");
        dao.addPullCount("w1", "c1");
        dao.addSetCount("w1", "0");
        dao.addShareCount("w2", "0");
        // Six adds after a reset get ids 1 to 6, so the maximum id is 6.
        long max = dao.getMaxId();
        assertEquals(6, max);
        // Groups come out ordered by paper and then label: w1/0, then w1/c1, then w2/0. The two
        // w1/c1 pulls, ids 2 and 4, merge into PULL=2.
        assertEquals("w1/0:{SET=1} w1/c1:{CLICK=1, PULL=2} w2/0:{PULL=1, SHARE=1}",
                groups(dao.getCountDataArray(max)));
        // A limit of 4 keeps ids 1 to 4: the w2 pull and the w1/c1 pull, click and pull. The SET
        // row (id 5) and the SHARE row (id 6) drop out.
        assertEquals("w1/c1:{CLICK=1, PULL=2} w2/0:{PULL=1}", groups(dao.getCountDataArray(4)));

        dao.addClickCount("w3", "c3");
        // Clearing up to 6 removes rows 1 to 6 but keeps row 7, which was added after the maximum
        // was read.
        dao.clearCountData(max);
        assertEquals("w3/c3:{CLICK=1}", groups(dao.getCountDataArray(Long.MAX_VALUE)));
        // The next id is 7 even after the clear, so ids are not reused.
        assertEquals(7, dao.getMaxId());
    }

    @Test
    public void rowsWithoutACategoryAreKeptInTheirGroup() throws Exception {
        // A null category still gives a group, with an empty label ("w1/"). The CLICK and SET rows
        // for w1 merge into that group.
        dao.addClickCount("w1", null);
        dao.addSetCount("w1", null);
        dao.addPullCount("w2", "c1");
        assertEquals("w1/:{CLICK=1, SET=1} w2/c1:{PULL=1}", groups(dao.getCountDataArray(dao.getMaxId())));
    }

    @Test
    public void maxIdCapsABatchAt100Rows() throws Exception {
        for (int i = 0; i < 105; i++)
            dao.addPullCount("w" + i, "0");
        // 105 rows exist, but getMaxId stops at the 100th, which caps one batch at 100 rows, one
        // group per paper here.
        assertEquals(100, dao.getMaxId());
        assertEquals(100, dao.getCountDataArray(dao.getMaxId()).length());
        dao.clearCountData(100);
        // After clearing up to 100, the remaining rows 101 to 105 give a maximum of 105 and five
        // groups.
        assertEquals(105, dao.getMaxId());
        assertEquals(5, dao.getCountDataArray(dao.getMaxId()).length());
    }
}
