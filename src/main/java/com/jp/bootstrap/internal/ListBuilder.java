/*
 * ArrayList of objects, with a static helper that throws ArithmeticException for callers whose
 * index counter overflows.
 */
package com.jp.bootstrap.internal;

import java.util.ArrayList;

/** A list being built. */
public final class ListBuilder extends ArrayList<Object> {
    public static void throwIndexOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }
}
