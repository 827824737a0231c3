// Stand-in for the ZZ DSP SDK's Constants: only the members the app calls.
package com.zz.sdk.core.common;

public class Constants {

    /** Plugin package name; the splash screen sets it from the "xxpad_screen" meta-data. */
    public static String SDK_PLUGIN_PACKAGENAME;
}
