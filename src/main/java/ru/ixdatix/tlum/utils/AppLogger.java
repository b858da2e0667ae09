/*
 * Writes debug-level messages to logcat under the AppLogger tag.
 */
package ru.ixdatix.tlum.utils;

import android.util.Log;

/**
 * Debug log of the app.
 */
public class AppLogger {

    private static final String TAG = "AppLogger";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
