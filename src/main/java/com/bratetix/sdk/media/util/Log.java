/*
 * Forwards each SDK log call, at debug, info, warning, error or verbose level, unchanged to
 * android.util.Log with the same tag and message; nothing is filtered, buffered or reformatted on
 * the way.
 */
package com.bratetix.sdk.media.util;

/**
 * The SDK's logging, over android.util.Log.
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }
}
