// Stand-in for the ZZ DSP SDK's StringUtils: only the members the app calls.
package com.zz.sdk.framework.utils;

public class StringUtils {

    public static boolean isLetter(char ch) {
        return Character.isLetter(ch);
    }

    /** The value truncated to an int, or defaultValue when it is NaN or infinite. */
    public static int floatToInt(float value, int defaultValue) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return defaultValue;
        }
        return (int) value;
    }

    /** obj.toString(), or "" for null. */
    public static String toString(Object obj) {
        return obj == null ? "" : obj.toString();
    }
}
