package com.jp.bootstrap.internal;

import java.util.Enumeration;
import java.util.Iterator;

/** The elements of an enumeration as a sequence, to be iterated once. */
public final class EnumerationSequence<T> implements Iterable<T> {
    private final Enumeration<T> enumeration;

    public EnumerationSequence(Enumeration<T> enumeration) {
        this.enumeration = enumeration;
    }

    @Override
    public Iterator<T> iterator() {
        return enumeration.asIterator();
    }
}
