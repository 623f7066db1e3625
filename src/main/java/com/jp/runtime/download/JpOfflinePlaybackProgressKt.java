/*
 * A positive saved position wins; otherwise resuming seeks to targetDurationMs clamped at 0, or to
 * 0 when resuming is not allowed.
 */
package com.jp.runtime.download;

public final class JpOfflinePlaybackProgressKt {
    public static final long offlineResumeSeekMs(long savedMs, boolean allowResume, long targetDurationMs) {
        if (savedMs > 0) return savedMs;
        if (!allowResume) return 0L;
        return targetDurationMs < 0L ? 0L : targetDurationMs;
    }
}
