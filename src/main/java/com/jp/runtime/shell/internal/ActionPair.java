package com.jp.runtime.shell.internal;

/**
 * Runs first and then second on the same argument and always returns the unit value. Both switch
 * branches do the same thing, so kind never changes the result.
 */
public final class ActionPair implements Invokable1 {

    public final int kind;

    public final Invokable1 first;

    public final Invokable1 second;

    public ActionPair(Invokable1 first, Invokable1 second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object value) {
        int kind = this.kind;
        UnitValue unit = UnitValue.INSTANCE;
        Invokable1 second = this.second;
        Invokable1 first = this.first;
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
