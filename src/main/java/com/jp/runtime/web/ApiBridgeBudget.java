/*
 * Caps the total characters reserved at one time across threads, with a default cap of 16777216.
 * acquire returns an AutoCloseable whose close gives the reservation back. It returns null when
 * the request is negative, exceeds the cap alone, or would push the running total past the cap.
 */
package com.jp.runtime.web;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class ApiBridgeBudget {
    private final int maxPendingChars;
    private final AtomicInteger pending;

    public ApiBridgeBudget(int maxPendingChars) {
        super();
        this.maxPendingChars = maxPendingChars;
        this.pending = new AtomicInteger();
    }

    public ApiBridgeBudget() {
        this(0, 1, null);
    }

    public ApiBridgeBudget(int maxPendingChars, int defaultsMask, DefaultConstructorMarker marker) {
        this((defaultsMask & 1) != 0 ? 16777216 : maxPendingChars);
    }

    /**
     * Testing chars > max - current avoids overflowing current + chars. The loop retries when
     * another thread changes pending between get and compareAndSet. Example: with max 100 and 70
     * pending, a request for 40 fails because 40 > 30.
     */
    public final AutoCloseable acquire(int chars) {
        if (chars >= 0) {
            if (chars <= this.maxPendingChars) {
                int current;
                do {
                    current = this.pending.get();
                    if (chars > this.maxPendingChars - current) {
                        return null;
                    }
                } while(!this.pending.compareAndSet(current, current + chars));

                // Releases the reserved chars at most once
                AtomicBoolean released = new AtomicBoolean(false);
                return () -> {
                    if (released.compareAndSet(false, true)) {
                        this.pending.addAndGet(-chars);
                    }

                };
            }
        }

        return null;
    }
}
