/*
 * Stores and reads single String, boolean, long and int values in one private SharedPreferences
 * file. Every method first opens that file into the static prefs field if it is still null, so the
 * first call decides the Context used and later Context arguments are ignored. Writes use commit,
 * which writes synchronously before returning.
 */
package com.example.pw_iot2.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {

    /**
     * Shared by all methods and null until the first call.
     */
    public static SharedPreferences prefs;

    private static SharedPreferences initSharedPreferences(Context ctx) {

        // Every key of every type lives in this one file, which MODE_PRIVATE makes readable only
        // by this app.
        prefs = ctx.getSharedPreferences("zyd_dragon_pref", Context.MODE_PRIVATE);

        return prefs;
    }

    public static void storePrefs(String key, String values, Context ctx) {
        if (prefs == null) {
            initSharedPreferences(ctx);
        }
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(key, values);
        prefsEditor.commit();
    }

    public static void storePrefs(String key, Boolean value, Context ctx) {
        if (prefs == null) {
            initSharedPreferences(ctx);
        }
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(key, value);
        prefsEditor.commit();
    }

    public static boolean getBooleanPrefs(String key, Context ctx) {
        if (prefs == null) {
            initSharedPreferences(ctx);
        }
        // A missing key gives false; getBooleanPrefsOfFirstUsedApp differs only in returning true,
        // so a flag not yet stored reads as true.
        return prefs.getBoolean(key, false);
    }

    public static boolean getBooleanPrefsOfFirstUsedApp(String key, Context ctx) {
        if (prefs == null) {
            initSharedPreferences(ctx);
        }

        return prefs.getBoolean(key, true);
    }

    public static String getStringPrefs(String key, Context ctx) {

        if (prefs == null) {
            initSharedPreferences(ctx);
        }

        // A key never stored gives null, so callers must check before using the string.
        return prefs.getString(key, null);
    }

    public static String getStringPrefs(String key, Context ctx, String defaultVal) {

        if (prefs == null) {
            initSharedPreferences(ctx);
        }
        return prefs.getString(key, defaultVal);
    }

    public static void storePrefs(String key, long values, Context ctx) {

        if (prefs == null) {
            initSharedPreferences(ctx);
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong(key, values);
        prefsEditor.commit();
    }

    public static Long getLongPrefs(String key, Context ctx) {
        if (prefs == null) {
            initSharedPreferences(ctx);
        }
        // The primitive long is boxed into a Long, so a missing key yields 0L, not null.
        return prefs.getLong(key, 0);
    }

    public static void storePrefs(String key, int values, Context ctx) {

        if (prefs == null) {
            initSharedPreferences(ctx);
        }

        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt(key, values);
        prefsEditor.commit();
    }

    public static int getIntPrefs(String key, Context ctx) {
        if (prefs == null) {
            initSharedPreferences(ctx);
        }
        return prefs.getInt(key, 0);
    }

    public static int getIntPrefs(String key, Context ctx, int defaultValue) {
        if (prefs == null) {
            initSharedPreferences(ctx);
        }
        return prefs.getInt(key, defaultValue);
    }

}
