package com.jp.runtime.shell.internal;

/** Builds an enum's entry list from its values(). */
public final class EnumEntrySupport {
    private EnumEntrySupport() {
    }

    public static <E extends Enum<E>> EnumEntryList<E> entriesOf(E[] values) {
        return new EnumEntryList<>(values);
    }
}
