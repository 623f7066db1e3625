/*
 * A sample with an id and an int flags value that can copy flags from another sample or produce a
 * copy under a new id.
 */
package com.jp.runtime.shell.internal;

public final class TimedFlagsSample extends hg2 {
    public int flags;

    public TimedFlagsSample(long id, int flags) {
        super(id);
        this.flags = flags;
    }

    @Override
    public final void a(hg2 other) {
        // Casts unconditionally, so the other sample must be a TimedFlagsSample or a
        // ClassCastException is thrown.
        this.flags = ((TimedFlagsSample) other).flags;
    }

    @Override
    public final hg2 b(long id) {
        return new TimedFlagsSample(id, this.flags);
    }
}
