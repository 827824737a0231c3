// Stand-in for the DSP SDK's RequestManager: only the members the app calls; no ad is delivered unless a test asks.
package com.dbs;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zz.sdk.core.DspAdApi;
import com.zz.sdk.core.common.dsp.ZZAdEntity;

import java.util.HashSet;
import java.util.Set;

public class RequestManager {

    private static final String PROVIDER = "stub";

    /** Ad types that a test has asked to be delivered. Empty by default: no ad comes. */
    private static final Set<Integer> deliveredTypes = new HashSet<Integer>();

    /**
     * Requests an ad of dspType (1 banner, 2 interstitial, 3 splash, 4 feed) into container. The
     * result is posted to the main looper: onFail, unless a test called deliverAds for this type,
     * in which case a placeholder view is put into the container and onSuccess gets a Bundle with
     * a ZZAdEntity of this type under "zzAdEntity".
     */
    public static void commonRequest(final int dspType, final ViewGroup container, final DspAdApi.ICallback callback) {
        Logger.e("commonRequest dspType=" + dspType);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                boolean deliver;
                synchronized (deliveredTypes) {
                    deliver = deliveredTypes.contains(dspType);
                }
                if (!deliver) {
                    if (callback != null) {
                        callback.onFail(PROVIDER, new Bundle());
                    }
                    return;
                }
                if (container != null) {
                    TextView placeholder = new TextView(container.getContext());
                    placeholder.setText("AD");
                    placeholder.setGravity(Gravity.CENTER);
                    placeholder.setTextColor(Color.WHITE);
                    placeholder.setBackgroundColor(Color.DKGRAY);
                    container.addView(placeholder, new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                if (callback != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("zzAdEntity", new ZZAdEntity(dspType));
                    callback.onSuccess(PROVIDER, bundle);
                }
            }
        });
    }

    /** Test hook: from now on requests of this type deliver a placeholder ad. */
    public static void deliverAds(int dspType) {
        synchronized (deliveredTypes) {
            deliveredTypes.add(dspType);
        }
    }

    /** Test hook: back to the default, where no ad is delivered. */
    public static void reset() {
        synchronized (deliveredTypes) {
            deliveredTypes.clear();
        }
    }
}
