/*
 * A value object with no state. Every EmptyValue equals every other one, and all of them hash to
 * 0.
 */
package com.jp.runtime.shell.internal;

import androidx.media3.common.util.Util;

public final class EmptyValue {
    public static final EmptyValue INSTANCE = new EmptyValue();

    static {
        // Calls intToStringMaxRadix for 0, 1 and 2 once at class load and discards the results.
        Util.intToStringMaxRadix(0);
        Util.intToStringMaxRadix(1);
        Util.intToStringMaxRadix(2);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return other instanceof EmptyValue;
    }

    @Override
    public final int hashCode() {
        // A constant hash is consistent with equals, which treats all instances as equal.
        return 0;
    }
}
