/*
 * Java entry points to kotlin.sequences functions. generateSequence takes the next function before
 * the seed and hands both to the library in seed-first order.
 */
package com.jp.bootstrap.internal;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/** Sequence builders and operations of kotlin.sequences, with the next function first. */
public final class SequenceOps {
    private SequenceOps() {
    }

    public static <T> Sequence<T> generateSequence(Function1<T, T> next, T seed) {
        return SequencesKt.generateSequence(seed, next);
    }

    /**
     * Keeps at most count elements from the start; the Kotlin library rejects a negative count
     * with IllegalArgumentException.
     */
    @SuppressWarnings("unchecked")
    public static <T> Sequence<T> take(Sequence<T> sequence, int count) {
        return (Sequence<T>) new IterableSequence(SequencesKt.take(sequence, count));
    }

    public static MappingSequence map(Sequence<?> source, Object transformer) {
        return new MappingSequence(1, source, transformer);
    }

    @SuppressWarnings("unchecked")
    public static IterableSequence mapNotNull(Sequence<?> source, Function1<?, ?> transformer) {
        return new IterableSequence(SequencesKt.mapNotNull((Sequence<Object>) source, (Function1<Object, Object>) transformer));
    }

    /**
     * The element type is whatever the caller asks for; the cast checks nothing, so a wrong type
     * only fails where an element is used.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> toList(Sequence<?> source) {
        return (List<T>) SequencesKt.toList(source);
    }
}
