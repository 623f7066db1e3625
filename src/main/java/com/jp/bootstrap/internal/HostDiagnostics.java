package com.jp.bootstrap.internal;

import android.util.Log;

/** Reports host conditions that callers survive. */
public final class HostDiagnostics {
    private HostDiagnostics() {
    }

    public static void report(String code) {
        Log.w("JpHost", code);
    }
}
