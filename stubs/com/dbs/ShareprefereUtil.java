// Stand-in for the DSP SDK's ShareprefereUtil: only the members the app calls; ints in SharedPreferences.
package com.dbs;

import android.content.Context;
import android.content.SharedPreferences;

public class ShareprefereUtil {

    private final SharedPreferences preferences;

    private ShareprefereUtil(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("dsp_share_prefere", Context.MODE_PRIVATE);
    }

    /** A light wrapper; the preferences themselves are shared through the context. */
    public static ShareprefereUtil getInstance(Context context) {
        return new ShareprefereUtil(context);
    }

    public int getData(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public void saveData(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }
}
