package com.jp.runtime.shell.internal;

/** What the lowered restart entries return. */
public final class UnitValue {
    public static final UnitValue INSTANCE = new UnitValue();

    private UnitValue() {
    }
}
