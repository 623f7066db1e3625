/*
 * Compares with Objects.equals: two nulls are equal, a single null is not, and otherwise
 * first.equals(second) decides.
 */
package com.jp.runtime.shell.internal;

import java.util.Objects;

/** Null-safe equality. */
public final class ObjectEquality {
    private ObjectEquality() {
    }

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
