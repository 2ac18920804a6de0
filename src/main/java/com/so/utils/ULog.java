/*
 * Thin wrappers over android.util.Log that write at error, warning, info or debug level under one
 * shared tag. The static LOG_ENABLE switch, on by default, silences all four at once, and setTag
 * changes the tag for every later call.
 */
package com.so.utils;

import android.util.Log;

public class ULog {

    public static String TAG = "IEC Utils Logcat";

    public static boolean LOG_ENABLE = true;
    public static void disableLog() { LOG_ENABLE  = false; }
    public static void enableLog() { LOG_ENABLE  = true; }

    public static void setTag(String tag) {
        TAG = tag;
    }

    public static void err(String msg) {
        if(LOG_ENABLE)
            Log.e(TAG, msg);
    }
    public static void warn(String msg) {
        if(LOG_ENABLE)
            Log.w(TAG, msg);
    }

    public static void info(String msg) {
        if(LOG_ENABLE)
            Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        if(LOG_ENABLE)
            Log.d(TAG, msg);
    }
}
