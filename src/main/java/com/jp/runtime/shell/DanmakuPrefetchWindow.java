/*
 * Decides when a position needs a danmaku refill, using a 500 ms window that starts at the last
 * refill.
 */
package com.jp.runtime.shell;

public final class DanmakuPrefetchWindow {
    private long previous;
    private long next;
    
    public DanmakuPrefetchWindow() {
        super();
        this.previous = Long.MIN_VALUE;
        this.next = Long.MIN_VALUE;
    }
    
    public final void reset() {
        this.next = Long.MIN_VALUE;
        this.previous = Long.MIN_VALUE;
    }
    
    public final boolean shouldRefill(final long positionMs) {
        boolean refill;
        // A position inside [previous, next) needs no refill. Because previous moves on every
        // call, even a 1 ms step backwards refills. With a refill at 1000, next is 1500, so 1200
        // returns false and 1500 returns true. The initial MIN_VALUE bounds make the first call
        // always refill.
        if (positionMs >= this.previous && positionMs < this.next) {
            refill = false;
        }
        else {
            refill = true;
        }
        this.previous = positionMs;
        if (refill) {
            this.next = positionMs + 500L;
        }
        return refill;
    }
}
