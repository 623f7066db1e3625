/*
 * Tests whether an Iterable holds an element by scanning it in order.
 */
package com.jp.bootstrap.internal;

/** Membership in an Iterable. */
public final class CollectionHelpers {
    private CollectionHelpers() {
    }

    public static boolean contains(Iterable<?> items, Object element) {
        // Stops at the first item equal by ObjectUtils.areEqual; an empty Iterable gives false.
        for (Object item : items) {
            if (ObjectUtils.areEqual(item, element)) {
                return true;
            }
        }
        return false;
    }
}
