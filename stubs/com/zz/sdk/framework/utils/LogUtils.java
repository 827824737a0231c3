// Stand-in for the ZZ DSP SDK's LogUtils: only the members the app calls; writes to android.util.Log.
package com.zz.sdk.framework.utils;

import android.util.Log;

public class LogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    public static void printStackTrace(Throwable e) {
        Log.w("LogUtils", e);
    }
}
