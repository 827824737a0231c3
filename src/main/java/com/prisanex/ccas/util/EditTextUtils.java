/*
 * Validates input text: on failure each check shows a short toast with the given string resource
 * and returns true, so callers can stop early.
 */
package com.prisanex.ccas.util;

import android.content.Context;
import android.widget.Toast;

import com.prisanex.ccas.AppContext;

import java.util.regex.Pattern;

public class EditTextUtils {
    /**
     * Read once when the class loads, so AppContext must already hold its context.
     */
    private static Context mContext = AppContext.getContext();

    public static boolean isEmpty(String text, int hintRes) {
        if (text.isEmpty()) {
            Toast.makeText(mContext, hintRes, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

    public static boolean isInvalid(String text, String regex, int hintRes) {
        // matches() requires the whole text to fit the regex.
        if (!Pattern.compile(regex).matcher(text).matches()) {
            Toast.makeText(mContext, hintRes, Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }
}
