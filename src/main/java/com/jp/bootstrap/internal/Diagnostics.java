package com.jp.bootstrap.internal;

/** A rejected download URL: throws with its code. */
public final class Diagnostics {
    private Diagnostics() {
    }

    public static void report(String code) {
        throw new IllegalArgumentException(code);
    }
}
