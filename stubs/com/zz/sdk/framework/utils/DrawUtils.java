// Stand-in for the ZZ DSP SDK's DrawUtils: only the members the app calls.
package com.zz.sdk.framework.utils;

import android.content.Context;

public class DrawUtils {

    /** Converts dp to px with the display density. */
    public static int calculateWidth(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
