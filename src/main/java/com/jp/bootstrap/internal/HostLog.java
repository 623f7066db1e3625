package com.jp.bootstrap.internal;

/** A failed lookup of the host services: throws with its code. */
public final class HostLog {
    private HostLog() {
    }

    public static void warn(String code) {
        throw new IllegalStateException(code);
    }
}
