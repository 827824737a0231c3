// Stand-in for the DSP SDK's ScreenOnView: only the members the app calls; a plain view with a skip label.
package com.dbs;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

public class ScreenOnView extends FrameLayout {

    private final TextView skipTxt;

    public ScreenOnView(Context context) {
        super(context);
        skipTxt = new TextView(context);
        addView(skipTxt);
    }

    public TextView getSkipTxt() {
        return skipTxt;
    }
}
