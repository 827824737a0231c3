// Stand-in for the ZZ DSP SDK's DspAdManager: only the members the app calls; clicks are only logged.
package com.zz.sdk.core;

import android.util.Log;

import com.zz.sdk.core.common.dsp.ZZAdEntity;

import java.util.Map;

public class DspAdManager {

    /** Whether ad statistics may be uploaded. Nothing is uploaded here either way. */
    public static boolean canUpload = true;

    private static DspAdManager instance;

    public static synchronized DspAdManager getInstance() {
        if (instance == null) {
            instance = new DspAdManager();
        }
        return instance;
    }

    public static void clickAd(ZZAdEntity adEntity, Map<String, Integer> clickCoordinates) {
        Log.i("DspAdManager", "clickAd " + adEntity + " at " + clickCoordinates);
    }
}
