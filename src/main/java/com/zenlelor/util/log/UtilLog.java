/*
 * Forwards each message and its tag unchanged to the android.util.Log call of the same level:
 * debug, info, warning or error.
 */
package com.zenlelor.util.log;

import android.util.Log;

/**
 * The NuSDK's logging, onto android.util.Log.
 */
public class UtilLog {
    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
