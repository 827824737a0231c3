/*
 * Checks that the application's EXPORT_DATA broadcast copies its data folder to external storage
 * under the folder's own name, but only for a sender holding the DUMP permission. The test resets
 * EXPORT so that onCreate registers the receiver again, writes a file under filesDir, and sends
 * the broadcast twice: once without DUMP, expecting no toast and no copy, and once with DUMP,
 * expecting the "Export Done!" toast and identical content.
 */
package com.prisanex.ccas.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.prisanex.ccas.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    @Test
    public void exportBroadcastCopiesDataFolderToStorage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // EXPORT keeps its first instance for the process; this test's application registers afresh
        EXPORT.instance = null;
        // Re-running onCreate registers the export receiver on this test's application.
        app.onCreate();
        File data = new File(app.getApplicationInfo().dataDir);
        File note = new File(app.getFilesDir(), "note.txt");
        try (FileWriter w = new FileWriter(note)) {
            w.write("导出");
        }

        // The file's path relative to the data folder, e.g. "files/note.txt" when filesDir sits
        // directly inside it.
        String rel = data.toURI().relativize(note.toURI()).getPath();
        // Expected at external storage / last segment of dataDir / rel.
        File copy = new File(new File(Environment.getExternalStorageDirectory(), data.getName()), rel);

        // a sender without DUMP, as any other app is, copies nothing
        app.sendBroadcast(new Intent(app.getPackageName() + ".EXPORT_DATA"));
        shadowOf(Looper.getMainLooper()).idle();
        // Idling, waiting and idling again gives any background copy time to post its toast, so
        // the two absence checks below mean something.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(copy.exists());

        // the adb shell holds DUMP
        shadowOf(app).grantPermissions(Manifest.permission.DUMP);
        app.sendBroadcast(new Intent(app.getPackageName() + ".EXPORT_DATA"));
        // The copy finishes off the main thread; the toast marks its end.
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Export Done!", ShadowToast.getTextOfLatestToast());
        assertEquals("导出", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
    }
}
