// Stand-in for the ZZ DSP SDK's ZZHttpRequestUtils: only the members the app calls; no request is sent.
package com.zz.sdk.core.common.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

public class ZZHttpRequestUtils {

    public interface HttpRequestCallback {

        void onSuccess(Object result);

        void onFailed(Object object);

        void onException(String object);
    }

    /**
     * Sends nothing: the ad config service is not part of this build. The callback's onFailed is
     * posted to the main looper.
     */
    public static void sendAGHttpRequestForPost(Context context, Map<String, String> headers, final String url,
                                                String param, final HttpRequestCallback callback) {
        Log.i("ZZHttpRequestUtils", "POST " + url + " not sent (no ad service): " + param);
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onFailed("no ad service: " + url);
            }
        });
    }
}
