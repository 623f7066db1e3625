/*
 * Value of four edge floats, a StyleGroup, a duration, a mode and an enabled flag, with
 * value-based equality. Each constructed instance also draws a sequential instanceId from a shared
 * counter. equals and hashCode ignore that id, so two instances built from the same arguments
 * compare equal even though their ids differ.
 */
package com.jp.runtime.shell.internal;

public final class ShadowStyle {
    public static final TrackNoop idLock = new TrackNoop(6);
    /**
     * The next id to hand out; the constructor reads and increments it only while holding idLock.
     */
    public static int instanceCounter;
    public final float bottom;
    public final StyleGroup color;
    public final long durationNanos;
    public final boolean enabled;
    public final int instanceId;
    public final float left;
    public final int mode;
    public final float right;
    public final float top;

    public ShadowStyle(float left, float top, float right, float bottom, StyleGroup color, long durationNanos, int mode, boolean enabled) {
        int id;
        // Holding the lock makes the read and the increment one step, so two constructors running
        // at once cannot receive the same id.
        synchronized (idLock) {
            id = instanceCounter;
            instanceCounter = id + 1;
        }
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.color = color;
        this.durationNanos = durationNanos;
        this.mode = mode;
        this.enabled = enabled;
        this.instanceId = id;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ShadowStyle)) {
            return false;
        }
        ShadowStyle shadowStyle = (ShadowStyle) other;
        // left and top compare through DpValues.equal, while right and bottom use ==, and the
        // duration goes through ColorHelper.sameValue; hashCode covers the same eight fields.
        return DpValues.equal(this.left, shadowStyle.left) && DpValues.equal(this.top, shadowStyle.top) && this.right == shadowStyle.right && this.bottom == shadowStyle.bottom && this.color.equals(shadowStyle.color) && ColorHelper.sameValue(this.durationNanos, shadowStyle.durationNanos) && this.mode == shadowStyle.mode && this.enabled == shadowStyle.enabled;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in order with multiplier 31 and ends with 1231 or 1237 for enabled, the
        // constants Boolean.hashCode uses.
        return ((InternalUtils.hashLong((this.color.hashCode() + InternalUtils.hashFloat(InternalUtils.hashFloat(InternalUtils.hashFloat(Float.floatToIntBits(this.left) * 31, 31, this.top), 31, this.right), 31, this.bottom)) * 31, 31, this.durationNanos) + this.mode) * 31) + (this.enabled ? 1231 : 1237);
    }
}
