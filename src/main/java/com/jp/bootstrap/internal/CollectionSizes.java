package com.jp.bootstrap.internal;

/** Size hints for collections built from iterables. */
public final class CollectionSizes {
    private CollectionSizes() {
    }

    public static int sizeOrDefault(Iterable<?> items) {
        return IterableUtils.collectionSizeOrDefault(items);
    }
}
