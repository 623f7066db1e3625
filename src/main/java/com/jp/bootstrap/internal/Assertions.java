package com.jp.bootstrap.internal;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** Small static helpers of the host. */
public final class Assertions {
    private Assertions() {
    }

    @SafeVarargs
    public static <T> Set<T> setOf(T... elements) {
        return new LinkedHashSet<>(Arrays.asList(elements));
    }
}
