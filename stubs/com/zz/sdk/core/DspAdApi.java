// Stand-in for the ZZ DSP SDK's DspAdApi: only the members the app calls; no ad service here.
package com.zz.sdk.core;

import android.os.Bundle;
import android.util.Log;

public class DspAdApi {

    /**
     * Result of an ad request. The app reads the ZZAdEntity that a success bundle holds under
     * "zzAdEntity".
     */
    public interface ICallback {

        void onSuccess(String providerName, Bundle bundle);

        void onFail(String providerName, Bundle bundle);
    }

    /** There is no ad server to poll; this only logs. */
    public static void onPolling() {
        Log.d("DspAdApi", "onPolling: no ad service in this build");
    }
}
