package com.jp.bootstrap.internal;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** Iterates an IntRange without boxing through nextInt. */
public final class IntRangeIterator implements Iterator<Integer> {
    private final int last;
    private int next;
    public boolean hasNext;

    IntRangeIterator(int first, int last) {
        this.last = last;
        this.next = first;
        this.hasNext = first <= last;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    public int nextInt() {
        if (!hasNext) {
            throw new NoSuchElementException();
        }
        int value = next;
        if (value == last) {
            hasNext = false;
        } else {
            next++;
        }
        return value;
    }

    @Override
    public Integer next() {
        return nextInt();
    }
}
