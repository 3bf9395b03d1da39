/*
 * Offers static logging helpers that write under one shared tag at verbose, error and warning
 * level; debug takes its arguments but writes nothing.
 */
package com.zensadex.wifire.core;

import android.util.Log;

public abstract class WiFireLogger {
    private static final String TAG = "WiFire";

    public static void debug(String method, String msg) {
    }

    public static void log(String s) {
        Log.v(TAG, s);
    }

    public static void error(String s) {
        Log.e(TAG, s);
    }

    public static void warning(String s) {
        Log.w(TAG, s);
    }
}
