/*
 * A static wrapper that passes error messages to android.util.Log.e unchanged.
 */
package com.elrenix.app.utils;

/**
 * The app's log: writes to Android's log.
 */
public final class Log {
    private Log() {
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
