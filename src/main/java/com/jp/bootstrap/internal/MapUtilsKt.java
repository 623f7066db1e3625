/*
 * Gives a collection's exact size, or the caller's fallback for any other iterable, such as a lazy
 * sequence.
 */
package com.jp.bootstrap.internal;

import java.util.Collection;

/** Collection size helpers. */
public final class MapUtilsKt {
    private MapUtilsKt() {
    }

    public static int collectionSizeOrDefault(Iterable<?> items, int fallback) {
        return items instanceof Collection ? ((Collection<?>) items).size() : fallback;
    }
}
