package com.jp.bootstrap.internal;

/** Builds an enum's entry list from its values(). */
public final class EnumEntryLists {
    private EnumEntryLists() {
    }

    public static <E extends Enum<E>> EnumEntryList<E> of(E[] values) {
        return new EnumEntryList<>(values);
    }

    public static <E extends Enum<E>> EnumEntryList<E> fromValues(E[] values) {
        return of(values);
    }
}
