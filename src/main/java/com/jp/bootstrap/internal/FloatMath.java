package com.jp.bootstrap.internal;

/** Number ranges. */
public final class FloatMath {
    private FloatMath() {
    }

    /** The integers from start up to, not including, end. */
    public static IntRange until(int start, int end) {
        return new IntRange(start, end - 1);
    }
}
