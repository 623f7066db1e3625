package com.jp.bootstrap.internal;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.functions.Function1;

/** Comparators from key selectors. */
public final class SequenceFactoryKt {
    private SequenceFactoryKt() {
    }

    /** Compares by the first selector's key, then by the next on a tie. */
    @SafeVarargs
    @SuppressWarnings("unchecked")
    public static Comparator<Object> compareBy(Function1<Object, ?>... selectors) {
        return ComparisonsKt.compareBy((Function1<Object, ? extends Comparable<?>>[]) selectors);
    }
}
