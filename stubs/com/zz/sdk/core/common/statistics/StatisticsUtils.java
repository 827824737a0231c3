// Stand-in for the ZZ DSP SDK's StatisticsUtils: only the members the app calls.
package com.zz.sdk.core.common.statistics;

import java.util.Map;

public class StatisticsUtils {

    /** The click coordinates as text, for logging. */
    public static String getOutputCoordinatesInfo(Map<String, Integer> coordinates) {
        return String.valueOf(coordinates);
    }
}
