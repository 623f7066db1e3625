package com.jp.runtime.shell.internal;

/** The merged static helper's long hash (Guava's Longs.hashCode). */
public final class CoroutineScopeFactory {
    private CoroutineScopeFactory() {
    }

    public static int hashLong(long value) {
        return Long.hashCode(value);
    }
}
