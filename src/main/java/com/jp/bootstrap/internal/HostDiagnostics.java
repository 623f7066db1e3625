package com.jp.bootstrap.internal;

/** A failed check of the host services: throws with its code. */
public final class HostDiagnostics {
    private HostDiagnostics() {
    }

    public static void report(String code) {
        throw new IllegalStateException(code);
    }
}
