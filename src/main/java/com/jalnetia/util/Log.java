/*
 * A static pass-through to android.util.Log behind a private constructor. Each method calls the
 * same-named level with the same arguments and returns that call's result, the number of bytes
 * written.
 */
package com.jalnetia.util;

/**
 * The app's logging entry point; each call is handed to android.util.Log with the same tag.
 */
public final class Log {

    private Log() {
    }

    public static int v(String tag, String msg) {
        return android.util.Log.v(tag, msg);
    }

    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    /**
     * The Throwable overloads append the stack trace to the message; v and i have no such form
     * here.
     */
    public static int d(String tag, String msg, Throwable tr) {
        return android.util.Log.d(tag, msg, tr);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return android.util.Log.w(tag, msg, tr);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return android.util.Log.e(tag, msg, tr);
    }
}
