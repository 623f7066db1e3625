package com.jp.bootstrap.internal;

/** Number ranges. */
public final class FloatMath {
    private FloatMath() {
    }

    /** The value limited to min..max. */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /** The integers from start up to, not including, end. */
    public static IntRange until(int start, int end) {
        return new IntRange(start, end - 1);
    }
}
