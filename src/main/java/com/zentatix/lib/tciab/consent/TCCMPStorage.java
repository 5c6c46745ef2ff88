/*
 * Reads and writes the AC string under a single key in the app's default shared preferences. A
 * read before any write yields an empty string. Writes go through apply, so they reach disk
 * asynchronously.
 */
package com.zentatix.lib.tciab.consent;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The additional consent (AC) string, kept in the default shared preferences.
 */
public class TCCMPStorage {
    private static final String AC_STRING_KEY = "IABTCF_AddtlConsent";

    public static String getACString(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(AC_STRING_KEY, "");
    }

    public static void setACString(Context context, String acString) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(AC_STRING_KEY, acString).apply();
    }
}
