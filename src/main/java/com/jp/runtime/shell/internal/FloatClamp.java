package com.jp.runtime.shell.internal;

/** Kotlin's coerceIn for floats. */
public final class FloatClamp {
    private FloatClamp() {
    }

    public static float coerceIn(float value, float min, float max) {
        return kotlin.ranges.RangesKt.coerceIn(value, min, max);
    }
}
