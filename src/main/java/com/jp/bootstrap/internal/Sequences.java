/*
 * Copies any Iterable into a new ArrayList in iteration order; an empty input gives an empty list.
 */
package com.jp.bootstrap.internal;

import java.util.ArrayList;
import java.util.List;

/** Sequence terminal operations. */
public final class Sequences {
    private Sequences() {
    }

    public static <T> List<T> toList(Iterable<T> sequence) {
        List<T> list = new ArrayList<>();
        for (T item : sequence) {
            list.add(item);
        }
        return list;
    }
}
