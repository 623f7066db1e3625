/*
 * Iterable that yields at most count elements of its source, starting a new source iterator each
 * time iterator is called.
 */
package com.jp.bootstrap.internal;

import java.util.Iterator;
import java.util.NoSuchElementException;

/** The first count elements of a sequence. */
public final class LimitedSequence<T> implements Iterable<T> {
    private final int count;
    private final Iterable<T> source;

    public LimitedSequence(int count, Iterable<T> source) {
        this.count = count;
        this.source = source;
    }

    @Override
    public Iterator<T> iterator() {
        Iterator<T> iterator = source.iterator();
        return new Iterator<T>() {
            // Each iterator has its own budget, so iterating twice yields the first count elements
            // both times if the source allows it; a count of 0 or less yields none.
            private int left = count;

            @Override
            public boolean hasNext() {
                // The budget is checked first, so the source is not asked for more once the limit
                // is reached.
                return left > 0 && iterator.hasNext();
            }

            @Override
            public T next() {
                if (left <= 0) {
                    throw new NoSuchElementException();
                }
                left--;
                return iterator.next();
            }
        };
    }
}
