/*
 * Copies iterables into sets, drops the first items of a list, and writes joined text to an
 * Appendable.
 */
package com.jp.bootstrap.internal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Collection helpers. */
public final class CollectionUtils {
    private CollectionUtils() {
    }

    public static <T> Set<T> toSet(Iterable<T> items) {
        Set<T> set = new LinkedHashSet<>();
        for (T item : items) {
            set.add(item);
        }
        return set;
    }

    public static <T> List<T> drop(List<T> items, int count) {
        // Math.min caps count at the size, so dropping 5 from 3 items gives an empty list; a
        // negative count makes subList throw.
        return new ArrayList<>(items.subList(Math.min(count, items.size()), items.size()));
    }

    /** Appends the items between prefix and postfix. */
    public static Appendable joinTo(Iterable<?> items, Appendable buffer, CharSequence separator, CharSequence prefix,
                                    CharSequence postfix, CharSequence truncated, Object transform) {
        try {
            buffer.append(prefix);
            boolean first = true;
            for (Object item : items) {
                if (!first) {
                    buffer.append(separator);
                }
                first = false;
                // Each item is written with String.valueOf, so a null item appears as "null".
                buffer.append(String.valueOf(item));
            }
            buffer.append(postfix);
            return buffer;
        } catch (IOException e) {
            // Appendable.append declares IOException, which is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
