package com.jp.runtime.shell.internal;

public final class EmptyValue {
    public static final EmptyValue INSTANCE = new EmptyValue();

    static {
        ur2.M(0);
        ur2.M(1);
        ur2.M(2);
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
        return 0;
    }
}
