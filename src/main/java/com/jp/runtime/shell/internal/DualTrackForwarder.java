/*
 * Sends each d callback of mt2 to two listeners, so one event reaches both a primary mt2 and a
 * secondary se0.
 */
package com.jp.runtime.shell.internal;

import android.media.MediaFormat;

public final class DualTrackForwarder implements mt2 {
    public final mt2 primary;
    public final se0 secondary;

    /**
     * Takes the secondary first and the primary second, the reverse of the field order.
     */
    public DualTrackForwarder(final se0 secondary, final mt2 primary) {
        this.secondary = secondary;
        this.primary = primary;
    }

    @Override
    public final void d(final long firstTime, final long secondTime, final zl0 format, final MediaFormat mediaFormat) {
        // The primary is called first, so an exception there stops the secondary from receiving
        // the event.
        this.primary.d(firstTime, secondTime, format, mediaFormat);
        this.secondary.d(firstTime, secondTime, format, mediaFormat);
    }
}
