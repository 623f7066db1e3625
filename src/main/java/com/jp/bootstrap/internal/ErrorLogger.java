package com.jp.bootstrap.internal;

import android.util.Log;

/** Log lines of the release code; fail is a failed check and throws. */
public final class ErrorLogger {
    private static final String TAG = "JpRelease";

    private ErrorLogger() {
    }

    public static void warn(String message) {
        Log.w(TAG, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }

    /** A notification part that the keep-alive builder does not use. */
    public static void logUnsupported() {
        Log.w(TAG, "Unsupported notification part");
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }
}
