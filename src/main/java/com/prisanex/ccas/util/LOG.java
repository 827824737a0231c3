/*
 * Wraps Android logging with four levels. debug writes to logcat only when Config.LOG_ENABLE is
 * set and appends the caller's file name and line. info writes to logcat only. warn, error and
 * crash also append a CSV row to a per-type, per-day file in a folder named after the package
 * under external storage. Opening a new day's file for a type deletes that type's older files, so
 * each type keeps one file.
 */
package com.prisanex.ccas.util;

import android.os.Environment;
import android.util.Log;

import com.prisanex.ccas.AppContext;
import com.prisanex.ccas.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

public class LOG {

    public static final String TAG = LOG.class.getSimpleName();
    /**
     * Read once at class load, and gates only debug; the other levels always log.
     */
    private static final boolean enable = Config.LOG_ENABLE;

    /**
     * Resolved when the class loads, so AppContext must already hold a context by the first use of
     * LOG.
     */
    private static File folder = new File(Environment.getExternalStorageDirectory(), AppContext.getContext().getPackageName() + "/Log");

    public static void debug(String tag, String msg) {
        if (enable) {
            // Frame 0 is debug itself, so index 1 is its caller, whose file and line end the
            // message.
            StackTraceElement ste = (new Exception()).getStackTrace()[1];
            Log.d(tag, String.format("%s (%s:%s)", msg, ste.getFileName(), ste.getLineNumber()));
        }
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
        saveLog("warn", tag, msg, tr);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        saveLog("error", tag, msg, tr);
    }

    public static void crash(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
        saveLog("crash", tag, msg, tr);
    }

    /**
     * Builds one CSV row and appends it to today's file for this type, adding a header when the
     * file is new.
     */
    private static void saveLog(String type, String tag, String msg, Throwable tr) {
        // Logging to file is silently skipped when the folder is missing and cannot be created.
        if (!folder.isDirectory()) {
            if (!folder.mkdirs()) {
                return;
            }
        }

        StringBuilder sb = new StringBuilder();

        Calendar cal = Calendar.getInstance();
        String curTime = String.format("%02d：%02d：%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

        // The name is type.year-month-day.csv with unpadded fields; one is added to the month
        // because Calendar.MONTH counts from 0.
        String logFileName = String.format("%s.%d-%d-%d.%s", type, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), "csv");

        File logFile = new File(folder, logFileName);

        // The first row of a new day removes every earlier file whose name starts with this type,
        // then writes the column header.
        if (!logFile.exists()) {
            for (File file : folder.listFiles()) {
                if (file.getName().startsWith(type)) {
                    if (!file.delete()) {
                        file.deleteOnExit();
                    }
                }
            }

            sb.append("\"Time\",\"Tag\",\"Msg\",\"Exception\",\"Detail\"\r\n");
        }

        // Each row holds time, tag, message, exception class name and the escaped stack text.
        sb.append(String.format("\"%s\",\"%s\",\"%s\",\"%s\",\"%s\",\r\n", curTime, tag, msg, tr.getClass().getName(), LOG.getThrowableInfo(tr)));

        try {
            // Opened in append mode and encoded as GB2312 on every call; a write failure is only
            // reported to logcat.
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(logFile, true), "GB2312");
            try {
                writer.write(sb.toString());
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Save Log Failed: " + e.getMessage());
        }
    }

    /**
     * Prints the throwable's trace, then each cause in the chain in turn, into one string.
     */
    private static String getThrowableInfo(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        throwable.printStackTrace(printWriter);
        Throwable cause = throwable.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }

        // Doubling each quote keeps the stack text inside a single quoted CSV field.
        return stringWriter.toString().replaceAll("\"", "\"\"");
    }
}
