// Stand-in for the DSP SDK's DspShowManager: only the members the app calls; counts kept in SharedPreferences.
package com.dbs;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DspShowManager {

    public static final int OPTIONG_GDT = 1;
    public static final int OPTIONG_IAD = 2;

    /** Splash ads presented today by each provider. */
    public static final String KEY_OPTIONG_GDT = "KEY_OPTIONG_GDT";
    public static final String KEY_OPTIONG_IAD = "KEY_OPTIONG_IAD";

    private static final String KEY_DAY = "KEY_DSP_DAY";
    private static final String KEY_DAY_OPEN = "KEY_DSP_DAY_OPEN";
    private static final String KEY_SPLASH_COUNT = "KEY_DSP_SPLASH_COUNT";

    /** Provider of the splash ad being requested, OPTIONG_GDT or OPTIONG_IAD. */
    public static int current_option_type = OPTIONG_GDT;

    private final ShareprefereUtil prefs;

    private DspShowManager(Context context) {
        prefs = ShareprefereUtil.getInstance(context);
    }

    /** A light wrapper; the state lives in SharedPreferences. */
    public static DspShowManager getInstance(Context context) {
        return new DspShowManager(context);
    }

    /** Counts an app open; on the first open of a new day the day's counts start again from 0. */
    public void addDayOpen() {
        int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
        if (prefs.getData(KEY_DAY, 0) != today) {
            prefs.saveData(KEY_DAY, today);
            prefs.saveData(KEY_DAY_OPEN, 0);
            prefs.saveData(KEY_SPLASH_COUNT, 0);
            prefs.saveData(KEY_OPTIONG_GDT, 0);
            prefs.saveData(KEY_OPTIONG_IAD, 0);
        }
        add(KEY_DAY_OPEN);
    }

    /** Whether an ad of this type may be requested; always yes here (the request itself fails). */
    public boolean show(int dspType) {
        return true;
    }

    public void addSplashCount() {
        add(KEY_SPLASH_COUNT);
    }

    public void addSplashOptionCount(int optionType) {
        add(optionType == OPTIONG_GDT ? KEY_OPTIONG_GDT : KEY_OPTIONG_IAD);
    }

    private void add(String key) {
        prefs.saveData(key, prefs.getData(key, 0) + 1);
    }
}
