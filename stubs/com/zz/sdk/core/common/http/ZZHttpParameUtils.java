// Stand-in for the ZZ DSP SDK's ZZHttpParameUtils: only the members the app calls.
package com.zz.sdk.core.common.http;

import android.content.Context;
import android.provider.Settings;

public class ZZHttpParameUtils {

    /** No telephony identifiers are read here. */
    public static String getIMEI(Context context) {
        return "";
    }

    /** No telephony identifiers are read here. */
    public static String getIMSI(Context context) {
        return "";
    }

    public static String getMId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public static String getAppId(Context context) {
        return context.getPackageName();
    }
}
