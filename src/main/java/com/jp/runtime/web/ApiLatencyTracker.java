/*
 * Signals rotation from a stream of latency samples. record returns true once a run of consecutive
 * spikes, or a run of consecutive samples at or above the sustained-slow threshold, reaches
 * samplesBeforeRotate. Spikes are measured against a smoothed baseline that the first valid sample
 * seeds. All methods are synchronized, so one tracker can be shared across threads.
 */
package com.jp.runtime.web;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ApiLatencyTracker {
    private long baselineMillis;
    private final double spikeRatio;
    private final int samplesBeforeRotate;
    private final long spikeMarginMillis;
    private int consecutiveSpikes;
    private int consecutiveSlow;
    private final long sustainedSlowMillis;
    private final long absoluteSlowMillis;

    public ApiLatencyTracker(long absoluteSlowMillis, double spikeRatio, long spikeMarginMillis,
            int samplesBeforeRotate, long sustainedSlowMillis) {
        super();
        this.absoluteSlowMillis = absoluteSlowMillis;
        this.spikeRatio = spikeRatio;
        this.spikeMarginMillis = spikeMarginMillis;
        this.samplesBeforeRotate = samplesBeforeRotate;
        this.sustainedSlowMillis = sustainedSlowMillis;
    }

    /**
     * Each mask bit selects a default for one parameter, in order: 1800 ms, 1.75, 400 ms, 3
     * samples and 3500 ms. The no-argument constructor passes 31, which selects all five.
     */
    public ApiLatencyTracker(long absoluteSlowMillis, double spikeRatio, long spikeMarginMillis,
            int samplesBeforeRotate, long sustainedSlowMillis, int defaultsMask, DefaultConstructorMarker marker) {
        this((defaultsMask & 1) != 0 ? 1800L : absoluteSlowMillis, (defaultsMask & 2) != 0 ? 1.75 : spikeRatio,
                (defaultsMask & 4) != 0 ? 400L : spikeMarginMillis, (defaultsMask & 8) != 0 ? 3 : samplesBeforeRotate,
                (defaultsMask & 0x10) != 0 ? 3500L : sustainedSlowMillis);
    }

    public ApiLatencyTracker() {
        this(0L, 0.0, 0L, 0, 0L, 31, null);
    }

    /**
     * Negative samples and Long.MAX_VALUE are ignored and change nothing. The slow streak is
     * updated before the baseline check, so even the seeding sample counts toward it.
     */
    public final synchronized boolean record(long latencyMillis) {
        if (latencyMillis >= 0L && latencyMillis != Long.MAX_VALUE) {
            this.consecutiveSlow = latencyMillis >= this.sustainedSlowMillis ? this.consecutiveSlow + 1 : 0;
            long baseline = this.baselineMillis;
            if (baseline <= 0L) {
                this.baselineMillis = latencyMillis;
                return false;
            }

            // The spike threshold is the largest of the absolute limit, baseline times ratio, and
            // baseline plus margin. With the defaults, a baseline of 1000 gives max(1800, 1750,
            // 1400) = 1800, and a baseline of 2000 gives 3500.
            boolean spike = latencyMillis >= Math.max(this.absoluteSlowMillis,
                    Math.max((long) (baseline * this.spikeRatio), baseline + this.spikeMarginMillis));
            int spikes = spike ? this.consecutiveSpikes + 1 : 0;
            this.consecutiveSpikes = spikes;
            if (!spike) {
                // Moving average that ignores spikes, never below 1 ms
                long smoothed = (long) (latencyMillis * 0.12 + this.baselineMillis * 0.88);
                this.baselineMillis = smoothed < 1L ? 1L : smoothed;
            }

            // With the default of 3, the third consecutive spike or slow sample returns true and
            // clears both streaks while keeping the baseline.
            if (spikes < this.samplesBeforeRotate && this.consecutiveSlow < this.samplesBeforeRotate) {
                return false;
            }

            this.consecutiveSpikes = 0;
            this.consecutiveSlow = 0;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Clearing the baseline makes the next valid sample reseed it instead of being judged as a
     * spike.
     */
    public final synchronized void reset() {
        this.consecutiveSpikes = 0;
        this.consecutiveSlow = 0;
        this.baselineMillis = 0L;
    }
}
