package com.jp.bootstrap.internal;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/** Sequence builders of kotlin.sequences, with the next function first. */
public final class SequenceOps {
    private SequenceOps() {
    }

    public static <T> Sequence<T> generateSequence(Function1<T, T> next, T seed) {
        return SequencesKt.generateSequence(seed, next);
    }

    public static <T> Sequence<T> take(Sequence<T> sequence, int count) {
        return SequencesKt.take(sequence, count);
    }
}
