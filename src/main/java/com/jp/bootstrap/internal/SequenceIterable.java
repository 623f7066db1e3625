/*
 * Exposes a wrapped Iterable as an Iterable; each iterator() call asks the wrapped object for a
 * new iterator.
 */
package com.jp.bootstrap.internal;

import java.util.Iterator;

/** A sequence seen as an iterable. */
public final class SequenceIterable<T> implements Iterable<T> {
    private final Iterable<T> sequence;

    public SequenceIterable(Iterable<T> sequence) {
        this.sequence = sequence;
    }

    @Override
    public Iterator<T> iterator() {
        return sequence.iterator();
    }
}
