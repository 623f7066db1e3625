package com.jp.runtime.shell.internal;

/** Failed checks of the runtime: each one throws. */
public final class CoroutineFailure {
    private CoroutineFailure() {
    }

    /** A failed requirement on an argument, such as an invalid device id. */
    public static void report(String message) {
        throw new IllegalArgumentException(message);
    }
}
