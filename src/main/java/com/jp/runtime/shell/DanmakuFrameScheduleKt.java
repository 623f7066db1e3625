package com.jp.runtime.shell;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

public final class DanmakuFrameScheduleKt {
    /**
     * Returns the wait before the next danmaku frame: 0 when immediate or already due, and null
     * when there is neither a next cue nor a next fetch.
     */
    public static final Long danmakuFrameDelayMs(final long nowMs, final Long nextCueMs, final boolean immediate, final Long nextFetchMs, final float rate) {
        if (immediate) {
            return 0L;
        }
        final Long earliest = CollectionsKt.minOrNull(CollectionsKt.listOfNotNull(new Long[] { nextCueMs, nextFetchMs }));
        if (earliest == null) {
            return null;
        }
        final long longValue = earliest;
        if (longValue <= nowMs) {
            return 0L;
        }
        // Wake up 2.5 s before the next cue while that point is still ahead
        Long lead = null;
        if (nextCueMs != null) {
            final long candidate = nextCueMs - 2500L;
            if (candidate > nowMs) {
                lead = candidate;
            }
        }
        // The remaining time is divided by the rate, floored at 0.1, then clamped to 1..1000 ms.
        // With now 0 and a cue at 10000, the lead is 7500, which clamps to 1000. With a cue at
        // 1200 at rate 2, the lead is not ahead, so the result is 1200/2 = 600.
        return RangesKt.coerceIn((long) ((Math.min(longValue, lead != null ? lead : longValue) - nowMs) / (rate < 0.1f ? 0.1f : rate)), 1L, 1000L);
    }
}
