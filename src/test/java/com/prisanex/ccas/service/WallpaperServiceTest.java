/*
 * Starts WallpaperService under Robolectric with different intent actions and checks the alarms it
 * schedules, the wallpaper it sets, and the sync and count upload it starts. setUp writes three
 * single-colour PNGs as the timer set, plus one flagged favourite and one count row, so that a
 * sync and an upload have work to do against the StubServer. The custom WallpaperManager shadow
 * reports a desired size and records the colour of each bitmap it is given, so a test can tell
 * from the colour which file was shown.
 */
package com.prisanex.ccas.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.prisanex.ccas.TestSupport;
import com.prisanex.ccas.model.dao.CountDAO;
import com.prisanex.ccas.model.dao.SystemDAO;
import com.prisanex.ccas.model.dao.UserDAO;
import com.prisanex.ccas.model.dao.WallpaperDAO;
import com.prisanex.ccas.model.dto.WallpaperDTO;
import com.prisanex.ccas.model.sqlite.table.CountTable;
import com.prisanex.ccas.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WallpaperServiceTest.SizedWallpaperManager.class)
public class WallpaperServiceTest {

    /** Robolectric's WallpaperManager asks for no size (0); a device asks for at least its screen. */
    @Implements(WallpaperManager.class)
    public static class SizedWallpaperManager extends ShadowWallpaperManager {
        @Implementation
        protected int getDesiredMinimumWidth() { return 90; }

        @Implementation
        protected int getDesiredMinimumHeight() { return 160; }

        /**
         * Samples the centre of the 90 by 160 desired size reported above. getPixel throws when
         * (45, 80) is outside the bitmap, so this expects the service to pass a bitmap at least
         * that large.
         */
        @Implementation
        protected int setBitmap(Bitmap image, Rect crop, boolean backup, int which) {
            shownColor = image.getPixel(45, 80); // the service recycles it right after
            return super.setBitmap(image, crop, backup, which);
        }
    }

    /**
     * Index i is the colour written to the file "p" + i.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};
    /**
     * Static because the static shadow class writes it. setUp resets it to 0, so a stale value
     * cannot pass an assertion.
     */
    private static int shownColor;
    private StubServer server;
    private Application app;
    private ShadowAlarmManager alarms;
    private String uid;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
        uid = UserDAO.getInstance().getUser().getUuid();
        shownColor = 0;
        HashSet<String> set = new HashSet<>();
        for (int i = 0; i < COLORS.length; i++) {
            Bitmap b = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
            b.eraseColor(COLORS[i]);
            try (FileOutputStream os = new FileOutputStream(FileUtils.createWallpaperFile("p" + i))) {
                b.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            set.add("p" + i);
        }
        // The timer set is a HashSet, so its order is not p0, p1, p2. shownIndex reads the order
        // back from getTimerSet.
        SystemDAO.getInstance().setTimerSet(set);
        // waiting work for a sync and an upload
        WallpaperDTO dto = new WallpaperDTO();
        dto.setId("w6");
        dto.setAction(1);
        WallpaperDAO.getInstance().addMyPaper(uid, dto);
        // The count row is inserted straight into the table.
        CountTable.addCountData(app.getContentResolver(), "w6", "c2", "SET");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ServiceController<WallpaperService> start(String action) {
        // Builds and creates the service, then delivers one start command with the given action.
        return Robolectric.buildService(WallpaperService.class, new Intent(action)).create().startCommand(0, 1);
    }

    /**
     * Finds the scheduled alarm whose PendingIntent carries the given action, or returns null when
     * none does.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction()))
                return a;
        return null;
    }

    /**
     * Maps a timer position to a colour index: the position modulo 3 picks an entry of the set,
     * and the "p" prefix is stripped. For example, position 3 gives slot 0.
     */
    private int shownIndex(int position) {
        String name = (String) SystemDAO.getInstance().getTimerSet().toArray()[position % COLORS.length];
        return Integer.parseInt(name.substring(1));
    }

    /**
     * Waits until the given number of uploads are confirmed, no favourite is flagged and no count
     * row is left. It then refetches the server's list to show that w6 reached the server.
     */
    private void waitSyncedAndUploaded(int uploads) throws Exception {
        TestSupport.waitFor(() -> server.confirmedSeqs().size() == uploads
                && WallpaperDAO.getInstance().getProcessPaper(uid) == null
                && CountDAO.getInstance().getCountDataArray(Long.MAX_VALUE).length() == 0);
        WallpaperDAO.getInstance().fetchMyPaperList(uid, 100, 100);
        assertTrue(WallpaperDAO.getInstance().checkMyPaper(uid, "w6")); // on the server's list
    }

    @Test
    public void bootStartsCountAlarmAndTimerAndSyncsThenCountAlarmUploads() throws Exception {
        // Sets the timer interval to 60000 ms.
        SystemDAO.getInstance().setTimerConfig(60000);
        long now = System.currentTimeMillis();
        ServiceController<WallpaperService> service = start(Intent.ACTION_BOOT_COMPLETED);

        // Boot schedules the count alarm to repeat every 30000 ms, with its first run no earlier
        // than 30 s from now.
        ShadowAlarmManager.ScheduledAlarm count = alarm("INTENT_COUNT_ALARM_PENDING");
        assertEquals(30000, count.interval);
        assertTrue(count.triggerAtTime >= now + 30000);
        assertEquals(60000, alarm("INTENT_TIMER_ALARM_PENDING").interval);
        assertEquals(COLORS[shownIndex(0)], shownColor); // slot 0 at once
        waitSyncedAndUploaded(1);

        // Waits for the boot upload to finish so that the new CLICK row is not swept into it.
        TestSupport.waitUploadDone();
        CountTable.addCountData(app.getContentResolver(), "w2", "c1", "CLICK");
        // Replays the count alarm's saved intent on the same service to start the second upload.
        service.withIntent(shadowOf(count.operation).getSavedIntent()).startCommand(0, 2);
        TestSupport.waitFor(() -> server.confirmedSeqs().size() == 2);
        assertEquals("w2", server.stats().get(1).getJSONArray("adCounts").getJSONObject(0)
                .getJSONArray("adCountList").getJSONObject(0).getString("id"));
    }

    @Test
    public void timerChangeRestartsOrCancelsTimer() throws Exception {
        ServiceController<WallpaperService> service = start("INTENT_TIMER_CONFIG_CHANGE");
        // With no timer interval set yet, no timer alarm is scheduled.
        assertNull(alarm("INTENT_TIMER_ALARM_PENDING"));
        SystemDAO.getInstance().setTimerConfig(60000);
        service.withIntent(new Intent("INTENT_TIMER_CONFIG_CHANGE")).startCommand(0, 2);
        SystemDAO.getInstance().setTimerConfig(120000);
        service.withIntent(new Intent("INTENT_TIMER_WALLPAPER_CHANGE")).startCommand(0, 3);
        // Only the timer alarm is expected, since this start was not a boot. A single alarm at
        // 120000 shows that the 60000 alarm was replaced rather than joined by a second one.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(120000, alarm("INTENT_TIMER_ALARM_PENDING").interval);
        SystemDAO.getInstance().setTimerConfig(0);
        service.withIntent(new Intent("INTENT_TIMER_CONFIG_CHANGE")).startCommand(0, 4);
        // An interval of 0 cancels the timer alarm.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void timerAlarmShowsNextWallpaperAndSavesPosition() throws Exception {
        // Each alarm advances the stored position by 1 and shows that slot. Position 1 becomes 2
        // and shows slot 2, then 3 shows slot 0.
        SystemDAO.getInstance().setTimerPosition(1);
        ServiceController<WallpaperService> service = start("INTENT_TIMER_ALARM_PENDING");
        assertEquals(2, SystemDAO.getInstance().getTimerPosition());
        assertEquals(COLORS[shownIndex(2)], shownColor);
        service.withIntent(new Intent("INTENT_TIMER_ALARM_PENDING")).startCommand(0, 2);
        assertEquals(3, SystemDAO.getInstance().getTimerPosition());
        assertEquals(COLORS[shownIndex(0)], shownColor); // wraps around the set
        assertTrue(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM) != null);

        // each shown file is closed again
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++)
            service.withIntent(new Intent("INTENT_TIMER_ALARM_PENDING")).startCommand(0, 3 + i);
        assertTrue(new File("/proc/self/fd").list().length < open + 20);
    }

    @Test
    public void networkReturnSyncsAndUploads() throws Exception {
        // Starts the service with a config-change action so that it is running. It then reports a
        // connected Wi-Fi network and broadcasts CONNECTIVITY_ACTION, and expects that broadcast
        // alone to lead to one sync and one upload.
        start("INTENT_TIMER_CONFIG_CHANGE");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitSyncedAndUploaded(1);
    }
}
