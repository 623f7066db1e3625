/*
 * Decodes the two low bits of a flag int, each field true when its bit is zero; flags 2 gives
 * firstBitClear true and secondBitClear false.
 */
package com.jp.runtime.shell.internal;

public abstract class OptionFlags {
    public final boolean firstBitClear;
    public final boolean secondBitClear;

    public OptionFlags(int flags) {
        this.firstBitClear = (flags & 1) == 0;
        this.secondBitClear = (flags & 2) == 0;
    }
}
