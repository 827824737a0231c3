/*
 * Each call fetches the private preferences file named CacheDAO through AppContext's static
 * context, so nothing works before AppContext.onCreate has stored it. All keys share one namespace
 * across the app, for example Config.SERVER_URL.
 */
package com.prisanex.ccas.model.dao;

import android.content.Context;
import android.content.SharedPreferences;

import com.prisanex.ccas.AppContext;

import java.util.Set;

/**
 * Typed key-value cache over the app's SharedPreferences.
 */
public class CacheDAO {

    private static SharedPreferences getPreferences() {
        return AppContext.getContext().getSharedPreferences("CacheDAO", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static void saveString(String key, String value) {
        // commit() writes to disk synchronously and blocks the caller, as in every save below; its
        // success flag is ignored.
        getPreferences().edit().putString(key, value).commit();
    }

    /**
     * A key stored under another type makes the typed getters throw ClassCastException instead of
     * returning the default.
     */
    public static int getInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    public static void saveInt(String key, int value) {
        getPreferences().edit().putInt(key, value).commit();
    }

    public static long getLong(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }

    public static void saveLong(String key, long value) {
        getPreferences().edit().putLong(key, value).commit();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static void saveBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).commit();
    }

    /**
     * The returned set belongs to SharedPreferences and must not be modified; copy it before
     * changing it.
     */
    public static Set<String> getStringSet(String key, Set<String> defValue) {
        return getPreferences().getStringSet(key, defValue);
    }

    public static void saveStringSet(String key, Set<String> value) {
        getPreferences().edit().putStringSet(key, value).commit();
    }

    public static void delete(String key) {
        // After removal every getter returns the caller's default for this key.
        getPreferences().edit().remove(key).commit();
    }
}
