// Stand-in for the DSP SDK's Logger: only the members the app calls; writes to android.util.Log.
package com.dbs;

import android.util.Log;

public class Logger {

    public static void e(String msg) {
        Log.e("Logger", String.valueOf(msg));
    }
}
