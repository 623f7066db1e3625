/*
 * A seek map that answers every position with the same single point.
 */
package com.jp.runtime.shell.internal;

public final class UnseekableSeekMap implements k82 {
    @Override
    public final boolean b() {
        return true;
    }

    @Override
    public final boolean d() {
        return false;
    }

    @Override
    public final j82 e(long position) {
        // The point pairs the requested position with 0, and the same point fills both slots of
        // the j82.
        m82 point = new m82(position, 0L);
        return new j82(point, point);
    }

    @Override
    public final long g() {
        // A fixed value, one above Long.MIN_VALUE.
        return -9223372036854775807L;
    }
}
