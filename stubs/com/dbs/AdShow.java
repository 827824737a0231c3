// Stand-in for the DSP SDK's AdShow: only the members the app calls; a feed ad slot.
package com.dbs;

import android.view.ViewGroup;

import com.zz.sdk.core.common.dsp.ZZAdEntity;

public class AdShow {

    public boolean isShowed;
    public boolean isShowFeedBack;
    public ZZAdEntity ad;
    public ViewGroup adContainer;
}
