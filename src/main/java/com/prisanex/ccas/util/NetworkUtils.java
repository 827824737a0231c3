/*
 * Answers connectivity and SIM questions from system services fetched on each call, returning
 * false or an empty string instead of failing.
 */
package com.prisanex.ccas.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.prisanex.ccas.AppContext;

public class NetworkUtils {

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The service can be absent, so this may return null; callers treat null as no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    // 网络是否可用
    public static boolean isNetworkValid() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    // 网络类型，如 WIFI、MOBILE，无网络时为空
    public static String getNetworkInfo() {
        NetworkInfo info = getActiveNetwork();
        return info == null ? "" : info.getTypeName();
    }

    // SIM卡运营商
    public static String getCardType() {
        try {
            TelephonyManager tm = (TelephonyManager) AppContext.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            String operator = tm.getSimOperator();
            return operator == null ? "" : operator;
        } catch (Exception e) {
            return "";
        }
    }
}
