package com.jp.bootstrap.internal;

import java.util.List;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/** Sequence operations. */
public final class SequenceOps {
    private SequenceOps() {
    }

    public static MappingSequence map(Sequence<?> source, Object transformer) {
        return new MappingSequence(1, source, transformer);
    }

    @SuppressWarnings("unchecked")
    public static IterableSequence mapNotNull(Sequence<?> source, Function1<?, ?> transformer) {
        return new IterableSequence(SequencesKt.mapNotNull((Sequence<Object>) source, (Function1<Object, Object>) transformer));
    }

    @SuppressWarnings("unchecked")
    public static IterableSequence take(Sequence<?> source, int count) {
        return new IterableSequence(SequencesKt.take((Sequence<Object>) source, count));
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> toList(Sequence<?> source) {
        return (List<T>) SequencesKt.toList(source);
    }
}
