package com.jp.bootstrap.internal;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** A set of the elements, in their order. */
public final class SetFactory {
    private SetFactory() {
    }

    public static <T> Set<T> setOf(T[] elements) {
        return new LinkedHashSet<>(Arrays.asList(elements));
    }
}
