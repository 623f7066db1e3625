/*
 * Combines two one-argument functions into one that feeds the same value to both, first then
 * second, and returns the unit value instead of either result.
 */
package com.jp.runtime.shell.internal;

import kotlin.jvm.functions.Function1;

public final class ActionPair implements Function1 {

    public final int kind;

    public final Function1 first;

    public final Function1 second;

    public ActionPair(Function1 first, Function1 second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object value) {
        int kind = this.kind;
        UnitValue unit = UnitValue.INSTANCE;
        Function1 second = this.second;
        Function1 first = this.first;
        // Both cases run first before second, so the output is the same for every kind.
        switch (kind) {
            case 0:
                first.invoke(value);
                second.invoke(value);
                return unit;
            default:
                first.invoke(value);
                second.invoke(value);
                return unit;
        }
    }
}
