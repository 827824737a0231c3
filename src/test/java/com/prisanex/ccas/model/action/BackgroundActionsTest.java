/*
 * Runs three background jobs against a StubServer that is started before each test and stopped
 * after: the version check with its APK download, the count upload, and the favourites sync. The
 * actions report through callbacks or change stored state on other threads, so every step polls
 * with TestSupport.waitFor until the expected result appears. The count test makes an upload stall
 * inside the server, adds a row at that moment, and then checks that the row is left for a later
 * send.
 */
package com.prisanex.ccas.model.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.prisanex.ccas.TestSupport;
import com.prisanex.ccas.model.dao.CountDAO;
import com.prisanex.ccas.model.dao.UserDAO;
import com.prisanex.ccas.model.dao.WallpaperDAO;
import com.prisanex.ccas.model.dto.VersionDTO;
import com.prisanex.ccas.model.dto.WallpaperDTO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundActionsTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs one version check and returns its outcome: the VersionDTO when an update is offered,
     * the string "none" when onDone gets null data, or the Throwable from onFailed. The
     * one-element array carries the value out of the anonymous callback. Null data is mapped to
     * "none" because waitFor only stops once the slot is non-null.
     */
    private Object check() throws Exception {
        final Object[] result = new Object[1];
        CheckVersionAction.getInstance().check(new CheckVersionAction.CheckParams(new CheckVersionAction.CheckCallback() {
            public void onDone(CheckVersionAction.CheckParams p, VersionDTO data) { result[0] = data == null ? "none" : data; }
            public void onFailed(CheckVersionAction.CheckParams p, Throwable e) { result[0] = e; }
        }, true));
        TestSupport.waitFor(() -> result[0] != null);
        return result[0];
    }

    /**
     * Same pattern as check, with an AtomicReference. It returns "done" or the Throwable passed to
     * onFailed, and progress reports are ignored.
     */
    private Object download(VersionDTO version) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        DownloadAPKAction.getInstance().download(new DownloadAPKAction.APKParams(version, new DownloadAPKAction.APKCallback() {
            public void onProgress(DownloadAPKAction.APKParams p, int progress) { }
            public void onDone(DownloadAPKAction.APKParams p) { result.set("done"); }
            public void onFailed(DownloadAPKAction.APKParams p, Throwable e) { result.set(e); }
        }, true));
        TestSupport.waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void updateFoundDownloadedAndCheckedByMd5() throws Exception {
        // The server offers version code 3 named "3.0". The last flag is set to true further down,
        // and the download then fails.
        server.setLatestVersion(3, "3.0", 1, false);
        VersionDTO version = (VersionDTO) check();
        assertEquals(3, version.getVersionCode());
        assertEquals("3.0", version.getVersionName());

        assertEquals("done", download(version));
        File apk = new File(version.getPath());
        assertTrue(apk.isFile() && apk.length() > 0);
        // The downloaded file sits in a folder whose name ends in ".APK".
        assertTrue(apk.getParent().endsWith(".APK"));

        // Same version again with the last flag set. This time the download must end in onFailed
        // and not "done".
        server.setLatestVersion(3, "3.0", 1, true);
        VersionDTO corrupt = (VersionDTO) check();
        assertTrue(download(corrupt) instanceof Throwable);
        assertNull(corrupt.getPath());
        assertFalse(apk.exists()); // same url, same file: refused and deleted

        // When the server offers version code 1, the check is expected to end in onDone with null,
        // which check() reports as "none".
        server.setLatestVersion(1, "1.0", 0, false);
        assertEquals("none", check());
    }

    /**
     * Counts the groups that getCountDataArray returns with no id limit. In these tests each paper
     * has a single row, so the count equals the number of rows waiting.
     */
    private int rows() throws Exception {
        return CountDAO.getInstance().getCountDataArray(Long.MAX_VALUE).length();
    }

    /**
     * Scans every live thread for one whose name starts with "HTTP-Dispatcher" and is BLOCKED. The
     * test takes this as the sign that the upload request has reached the server and is waiting on
     * the monitor the test holds.
     */
    private static boolean serverBlocked() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("HTTP-Dispatcher") // the JDK server's thread, waiting on its lock
                    && t.getState() == Thread.State.BLOCKED)
                return true;
        return false;
    }

    @Test
    public void countsUploadedConfirmedAndClearedKeepingUnsentRows() throws Exception {
        CountDAO dao = CountDAO.getInstance();
        synchronized (server) { // holds the server's reply so rows come in while the upload runs
            dao.addClickCount("w1", "c1");
            // w2 is added only after the w1 upload is parked inside the server, so the add happens
            // while a send is already in flight.
            TestSupport.waitFor(BackgroundActionsTest::serverBlocked);
            dao.addSetCount("w2", "c1"); // its own send is skipped: one upload at a time
        }
        // Once the monitor is released the first reply goes out. The uploaded batch must carry the
        // confirmed sequence number and hold only w1.
        TestSupport.waitFor(() -> server.confirmedSeqs().size() == 1);
        JSONObject stat = server.stats().get(0).getJSONArray("adCounts").getJSONObject(0);
        assertEquals(server.confirmedSeqs().get(0).longValue(), stat.getLong("adCountSeq"));
        assertEquals("w1", stat.getJSONArray("adCountList").getJSONObject(0).getString("id"));
        assertEquals(1, stat.getJSONArray("adCountList").length());
        // Waits for the first send to finish clearing its rows before counting what is left.
        TestSupport.waitUploadDone();
        assertEquals(1, rows()); // w2 waits for the next send

        // An explicit send picks up the w2 row that the skipped upload left behind.
        CountDataAction.getInstance().send();
        TestSupport.waitFor(() -> server.confirmedSeqs().size() == 2 && rows() == 0);
        // Sequence numbers increase from one upload to the next.
        assertTrue(server.confirmedSeqs().get(1) > server.confirmedSeqs().get(0));
        assertEquals("w2", server.stats().get(1).getJSONArray("adCounts").getJSONObject(0)
                .getJSONArray("adCountList").getJSONObject(0).getString("id"));

        // With the server stopped, the upload that addShareCount starts cannot succeed, so the w3
        // row must still be there afterwards.
        server.stop();
        dao.addShareCount("w3", "c2");
        TestSupport.waitUploadDone();
        assertEquals(1, rows());
    }

    @Test
    public void favouritesSyncAddsAndDeletesOnServer() throws Exception {
        // The favourites belong to whatever user is current, which may be a temporary one.
        String uid = UserDAO.getInstance().getUser().getUuid();
        WallpaperDAO dao = WallpaperDAO.getInstance();
        for (String id : new String[]{"w1", "w5"}) {
            WallpaperDTO dto = new WallpaperDTO();
            dto.setId(id);
            // Action 1 flags each row for the sync to send. getProcessPaper returns null once no
            // flagged row is left, and the wait below relies on that.
            dto.setAction(1);
            dao.addMyPaper(uid, dto);
        }
        MyPaperAction.getInstance().start();
        TestSupport.waitFor(() -> dao.getProcessPaper(uid) == null);
        List<WallpaperDTO> local = dao.getMyPaperList(uid);
        assertEquals(2, local.size());
        // After a successful sync the rows are back to action 0.
        assertEquals(0, local.get(0).getAction());

        // deleteMyPaper only flags w1 locally and hides it. The next start is what sends the
        // delete to the server.
        dao.deleteMyPaper(uid, java.util.Collections.singleton("w1"));
        MyPaperAction.getInstance().start();
        TestSupport.waitFor(() -> dao.getProcessPaper(uid) == null);
        assertEquals(1, dao.getMyPaperList(uid).size());
        assertFalse(dao.checkMyPaper(uid, "w1"));

        dao.fetchMyPaperList(uid, 100, 100); // the server's list now replaces the local one
        List<String> ids = new ArrayList<>();
        for (WallpaperDTO dto : dao.getMyPaperList(uid))
            ids.add(dto.getId());
        assertEquals(java.util.Collections.singletonList("w5"), ids);
    }
}
