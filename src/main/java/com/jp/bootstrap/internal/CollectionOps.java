/*
 * Copies, sorts and joins iterables into new sets, lists and strings.
 */
package com.jp.bootstrap.internal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.jvm.functions.Function1;

/** Collection operations. */
public final class CollectionOps {
    private CollectionOps() {
    }

    public static <T> Set<T> toSet(Iterable<T> items) {
        // LinkedHashSet keeps first-seen order and drops later duplicates, so [b, a, b] gives [b,
        // a].
        Set<T> set = new LinkedHashSet<>();
        for (T item : items) {
            set.add(item);
        }
        return set;
    }

    /** A stable sort into a new list. */
    public static <T> List<T> sortedWith(Iterable<T> items, Comparator<? super T> comparator) {
        List<T> sorted = new ArrayList<>();
        for (T item : items) {
            sorted.add(item);
        }
        // List.sort is stable, so items the comparator ties keep their input order.
        sorted.sort(comparator);
        return sorted;
    }

    /** Joins the items with the separator; a null prefix, postfix or transform is left out. */
    @SuppressWarnings("unchecked")
    public static String joinToString(Iterable<?> items, CharSequence separator, CharSequence prefix, CharSequence postfix, Function1<?, ?> transform, int defaults) {
        // An empty Iterable still gives prefix plus postfix, for example "[]" for "[" and "]".
        StringBuilder out = new StringBuilder(prefix == null ? "" : prefix);
        Iterator<?> it = items.iterator();
        while (it.hasNext()) {
            Object item = it.next();
            // With no transform, StringBuilder.append(Object) writes a null item as "null".
            out.append(transform == null ? item : ((Function1<Object, Object>) transform).invoke(item));
            // The separator goes only between items, so [1, 2, 3] with ", " gives "1, 2, 3".
            if (it.hasNext()) {
                out.append(separator);
            }
        }
        return out.append(postfix == null ? "" : postfix).toString();
    }
}
