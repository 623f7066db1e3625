package com.jp.bootstrap.internal;

import java.util.Comparator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/**
 * A sequence derived from a source: kind 4 sorts it with a comparator, kind 1 maps each item with
 * the transformer.
 */
public final class MappingSequence extends IterableSequence {
    public final Sequence<?> source;
    public final Object transformer;

    @SuppressWarnings("unchecked")
    public MappingSequence(int kind, Sequence<?> source, Object transformer) {
        super(kind == 4
                ? SequencesKt.sortedWith((Sequence<Object>) source, (Comparator<Object>) transformer)
                : SequencesKt.map((Sequence<Object>) source, (Function1<Object, Object>) transformer));
        this.source = source;
        this.transformer = transformer;
    }
}
