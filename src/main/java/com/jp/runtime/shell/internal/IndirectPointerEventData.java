/*
 * Wraps one packed long as a value object whose equality, hash and text all come from that long
 * alone.
 */
package com.jp.runtime.shell.internal;

public final class IndirectPointerEventData {

    public final long packedValue;

    public IndirectPointerEventData(long j) {
        this.packedValue = j;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof IndirectPointerEventData) {
            long otherValue = ((IndirectPointerEventData) o).packedValue;
            if (this.packedValue == otherValue) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        long value = this.packedValue;
        // Folds the high 32 bits into the low 32 by XOR, the same result Long.hashCode gives, so
        // equal values hash equal.
        return (int) (value ^ value >>> 32);
    }

    @Override
    public final String toString() {
        return "IndirectPointerEventData(packedValue=" + this.packedValue + ")";
    }
}
