/*
 * Static wrappers over android.util.Log; LogException logs at error level under the fixed tag
 * QGLog with the exception's stack trace attached.
 */
package com.torrora.android.sdk.utils.log;

import android.util.Log;

/**
 * The SDK's log, written through android.util.Log.
 */
public class QGLog {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void LogException(Exception e) {
        Log.e("QGLog", "exception", e);
    }
}
