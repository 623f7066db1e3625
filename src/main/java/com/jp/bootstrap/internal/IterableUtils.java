package com.jp.bootstrap.internal;

import java.util.Collection;

/** Size hints for collections built from iterables. */
public final class IterableUtils {
    private IterableUtils() {
    }

    public static int collectionSizeOrDefault(Iterable<?> items) {
        return items instanceof Collection ? ((Collection<?>) items).size() : 10;
    }
}
