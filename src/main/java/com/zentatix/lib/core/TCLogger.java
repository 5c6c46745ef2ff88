package com.zentatix.lib.core;

import android.util.Log;

/**
 * Writes the library's messages to the Android log.
 */
public class TCLogger {
    private static final String TAG = "TCLogger";
    private static final TCLogger instance = new TCLogger();

    public static TCLogger getInstance() {
        return instance;
    }

    /**
     * @param priority an android.util.Log priority, e.g. 6 for ERROR
     */
    public void logMessage(String message, int priority) {
        // Every message goes out under the tag "TCLogger", so filter the log on that tag.
        Log.println(priority, TAG, message);
    }
}
