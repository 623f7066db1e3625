package com.jp.bootstrap.internal;

import java.util.AbstractList;

/** The constants of an enum as a read-only list, in declaration order. */
public final class EnumEntryList<E extends Enum<E>> extends AbstractList<E> {
    private final E[] values;

    EnumEntryList(E[] values) {
        this.values = values.clone();
    }

    @Override
    public E get(int index) {
        return values[index];
    }

    @Override
    public int size() {
        return values.length;
    }
}
