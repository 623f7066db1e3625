package com.jp.bootstrap.internal;

import android.util.Log;

/** The app's diagnostic events: one log line each. */
public final class DiagnosticLog {
    private static final String TAG = "JpDiagnostics";

    private DiagnosticLog() {
    }

    public static void record(String event) {
        Log.w(TAG, event);
    }
}
