// Stand-in for the ZZ DSP SDK's ZZAdEntity: only the members the app calls.
package com.zz.sdk.core.common.dsp;

import java.io.Serializable;

public class ZZAdEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int dspType;

    public ZZAdEntity(int dspType) {
        this.dspType = dspType;
    }

    /** 1 banner, 2 interstitial, 3 splash, 4 feed (the numbers the app requests with). */
    public int getDspType() {
        return dspType;
    }

    @Override
    public String toString() {
        return "ZZAdEntity{dspType=" + dspType + "}";
    }
}
