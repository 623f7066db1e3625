package com.jp.bootstrap.internal;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Map helpers. */
public final class HeaderUtils {
    private HeaderUtils() {
    }

    /** The initial capacity of a hash map that holds the given number of entries. */
    public static int mapCapacity(int expectedSize) {
        if (expectedSize < 0) {
            return expectedSize;
        }
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        return expectedSize < (1 << 30) ? (int) (expectedSize / 0.75f + 1.0f) : Integer.MAX_VALUE;
    }

    /** A map from the pairs, in their order; a later pair with the same key wins. */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> toMap(List<? extends BatchCounts> pairs) {
        Map<K, V> map = new LinkedHashMap<>(mapCapacity(pairs.size()));
        for (BatchCounts<?, ?> pair : pairs) {
            map.put((K) pair.items, (V) pair.total);
        }
        return map;
    }
}
