/*
 * Lets an action through at most once per cooldown window, with a default of 60000 ms. Starting
 * from Long.MIN_VALUE lets the first acquire always succeed. Callers pass the time in, so any
 * consistent millisecond clock works.
 */
package com.jp.runtime.web;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ApiRotationGate {
    private final long cooldownMillis;
    private long nextAllowedAt;

    public ApiRotationGate(long cooldownMillis) {
        super();
        this.cooldownMillis = cooldownMillis;
        this.nextAllowedAt = Long.MIN_VALUE;
    }

    public ApiRotationGate(long cooldownMillis, int defaultsMask, DefaultConstructorMarker marker) {
        this((defaultsMask & 1) != 0 ? 60000L : cooldownMillis);
    }

    public ApiRotationGate() {
        this(0L, 1, null);
    }

    /**
     * Example with a 60000 ms cooldown: acquire(1000) is true, acquire(30000) is false, and
     * acquire(61000) is true again.
     */
    public final boolean acquire(long nowMillis) {
        synchronized(this) {
            if (nowMillis >= this.nextAllowedAt) {
                this.nextAllowedAt = nowMillis + this.cooldownMillis;
                return true;
            }
        }

        return false;
    }
}
