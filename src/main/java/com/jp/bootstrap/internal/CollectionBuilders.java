/*
 * Creates list builders and turns them into read-only views.
 */
package com.jp.bootstrap.internal;

import java.util.Collections;
import java.util.List;

/** Builds a read-only list. */
public final class CollectionBuilders {
    private CollectionBuilders() {
    }

    public static ListBuilder createListBuilder() {
        return new ListBuilder();
    }

    public static List<Object> build(ListBuilder builder) {
        // The result is a view, so later additions to the builder still show through it.
        return Collections.unmodifiableList(builder);
    }
}
