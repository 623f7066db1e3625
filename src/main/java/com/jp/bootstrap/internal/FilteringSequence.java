/*
 * Keeps or drops the items of a sequence by a predicate, lazily on each iteration.
 */
package com.jp.bootstrap.internal;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/** The items of a sequence for which the predicate gives sendWhen. */
public final class FilteringSequence implements Sequence<Object> {
    private final Sequence<Object> source;
    private final boolean sendWhen;
    private final Function1<Object, Object> predicate;

    @SuppressWarnings("unchecked")
    public FilteringSequence(Sequence<?> source, boolean sendWhen, Function1<?, ?> predicate) {
        this.source = (Sequence<Object>) source;
        // True keeps the items the predicate accepts, and false keeps the ones it rejects.
        this.sendWhen = sendWhen;
        this.predicate = (Function1<Object, Object>) predicate;
    }

    @Override
    public Iterator<Object> iterator() {
        // The predicate must return a Boolean, or the cast throws; items are tested only as the
        // iterator advances.
        Sequence<Object> kept = sendWhen
                ? SequencesKt.filter(source, item -> (Boolean) predicate.invoke(item))
                : SequencesKt.filterNot(source, item -> (Boolean) predicate.invoke(item));
        return kept.iterator();
    }
}
