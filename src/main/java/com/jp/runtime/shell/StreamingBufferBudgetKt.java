/*
 * Sizes a player buffer as one sixteenth of the total bytes, clamped to 2097152–16777216 bytes.
 */
package com.jp.runtime.shell;

import kotlin.ranges.RangesKt;

public final class StreamingBufferBudgetKt {
    /**
     * Example: 100 MiB gives 6.25 MiB; 10 MiB gives 640 KiB, raised to 2 MiB; zero or negative
     * input gives 2 MiB.
     */
    public static final int streamingPlayerBufferBytes(long totalBytes) {
        return (int)RangesKt.coerceIn(
            totalBytes / 16L,
            2097152L,
            16777216L
        );
    }
}
