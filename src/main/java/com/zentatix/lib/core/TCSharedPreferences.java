package com.zentatix.lib.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the consent values in one private preferences file.
 */
public class TCSharedPreferences {
    private static final String PREFERENCES_NAME = "TCPrivacy";

    private static SharedPreferences getPreferences(Context context) {
        // All consent keys share this one file, readable only by the app.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** Returns "" when nothing is stored under the key. */
    public static String retrieveInfoFromSharedPreferences(String key, Context context) {
        return getPreferences(context).getString(key, "");
    }

    public static void saveInfoToSharedPreferences(String key, String value, Context context) {
        // apply() updates the in-memory values at once and writes the file in the background, so a
        // read right after this one sees the new value.
        getPreferences(context).edit().putString(key, value).apply();
    }
}
