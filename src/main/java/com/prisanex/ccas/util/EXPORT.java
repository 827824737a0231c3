/*
 * Copies the app's data directory to external storage when it receives the "<package>.EXPORT_DATA"
 * broadcast. init builds the single instance and registers the receiver. The copy runs on a new
 * thread and posts a message to a Handler that shows a done or failed toast. The Handler binds to
 * the Looper of the thread that calls init, so init must run on a thread that has one, such as the
 * main thread.
 */
package com.prisanex.ccas.util;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class EXPORT {
    /**
     * init is idempotent: after the first call, later contexts are ignored.
     */
    public static EXPORT instance;
    public static void init(Context context){
        if(instance == null){
            instance = new EXPORT(context);
            instance.register();
        }
    }
    private final int WHAT_EXPORT_DATA_DONE = 10000;
    private final int WHAT_EXPORT_DATA_FAILED = 10001;
    private String action;
    private Context context;
    /**
     * The no-argument Handler uses the constructing thread's Looper, so toasts are shown there and
     * not on the copy thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_EXPORT_DATA_DONE:
                    Toast.makeText(context, "Export Done!", Toast.LENGTH_SHORT).show();
                    break;
                case WHAT_EXPORT_DATA_FAILED:
                    Toast.makeText(context, "Export Failed!", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (action.equals(intent.getAction())) {
                exportData();
            }
        }
    };

    private EXPORT(Context context) {
        this.context = context;
        // Scoped to the package name, so each app using this class listens for its own action.
        this.action = context.getPackageName() + ".EXPORT_DATA";
    }

    /** Only a sender holding DUMP, such as the adb shell, reaches the receiver; other apps don't. */
    public void register() {
        context.registerReceiver(receiver, new IntentFilter(action), Manifest.permission.DUMP, null);
    }

    /**
     * Any exception during the copy sends the failed message. Files copied before the failure stay
     * on external storage.
     */
    private void exportData() {
        new Thread() {
            @Override
            public void run() {
                try {
                    File src = new File(context.getApplicationInfo().dataDir);
                    // The data directory lands as a subfolder named after its last path part, e.g.
                    // a dataDir ending in com.example gives <external root>/com.example.
                    File dst = Environment.getExternalStorageDirectory();
                    exportFile(src, dst);
                    handler.sendEmptyMessage(WHAT_EXPORT_DATA_DONE);
                } catch (Exception e) {
                    Log.e("EXPORT", "Export Data!", e);
                    handler.sendEmptyMessage(WHAT_EXPORT_DATA_FAILED);
                }
            }
        }.start();
    }

    /**
     * Files are copied in 512 KiB chunks, overwriting any existing target. Directories are
     * recreated and walked recursively. Entries that are neither files nor directories are
     * skipped.
     */
    private void exportFile(File src, File dstDir) throws Exception {
        if (src.isFile()) {
            File dst = new File(dstDir, src.getName());
            try (FileInputStream is = new FileInputStream(src);
                 FileOutputStream os = new FileOutputStream(dst)) {
                byte[] buffer = new byte[1024 * 512];
                while (true) {
                    int rc = is.read(buffer);
                    if (rc == -1) {
                        break;
                    }
                    os.write(buffer, 0, rc);
                }
            }
        } else if (src.isDirectory()) {
            File dstSubDir = new File(dstDir, src.getName());
            // mkdirs returns false for an existing folder, so the isDirectory check lets an
            // earlier export folder be reused.
            if (dstSubDir.mkdirs() || dstSubDir.isDirectory()) {
                for (File child : src.listFiles()) {
                    exportFile(child, dstSubDir);
                }
            }
        }
    }
}
