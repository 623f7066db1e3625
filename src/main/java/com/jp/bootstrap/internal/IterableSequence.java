package com.jp.bootstrap.internal;

import java.util.Iterator;

import kotlin.sequences.Sequence;

/** A sequence made by one of the sequence operations. */
public class IterableSequence implements Sequence<Object> {
    private final Sequence<Object> items;

    @SuppressWarnings("unchecked")
    IterableSequence(Sequence<?> items) {
        this.items = (Sequence<Object>) items;
    }

    @Override
    public Iterator<Object> iterator() {
        return items.iterator();
    }
}
