// Stand-in for the GDT SDK's SplashAD: only the members the app calls; no ad is delivered unless a test asks.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qq.e.comm.util.AdError;

public class SplashAD {

    /** How long a presented placeholder ad stays up before it is dismissed. */
    private static final long SHOW_MILLIS = 3000;

    private static boolean presentAds = false;

    /**
     * Loads a splash ad into container right away. The result is posted to the main looper:
     * onNoAD, unless a test called presentAds(true), in which case a placeholder view is shown,
     * then onADPresent; SHOW_MILLIS later the placeholder is removed and onADDismissed called.
     */
    public SplashAD(Activity activity, final ViewGroup container, String appId, String posId,
                    final SplashADListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final boolean present = presentAds;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!present) {
                    listener.onNoAD(new AdError(5004, "no ad (no ad service in this build)"));
                    return;
                }
                final TextView placeholder = new TextView(container.getContext());
                placeholder.setText("AD");
                placeholder.setGravity(Gravity.CENTER);
                placeholder.setTextColor(Color.WHITE);
                placeholder.setBackgroundColor(Color.DKGRAY);
                container.addView(placeholder, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                listener.onADPresent();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        container.removeView(placeholder);
                        listener.onADDismissed();
                    }
                }, SHOW_MILLIS);
            }
        });
    }

    /** Test hook: true makes later SplashADs present and dismiss a placeholder ad; false restores onNoAD. */
    public static void presentAds(boolean present) {
        presentAds = present;
    }
}
