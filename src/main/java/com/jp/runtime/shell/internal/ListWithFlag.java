/*
 * Pairs a list of items with a hasMore flag, both fixed at construction.
 */
package com.jp.runtime.shell.internal;

import java.util.List;

public final class ListWithFlag {
    public final List items;
    public final boolean hasMore;

    public ListWithFlag(List list, boolean hasMore) {
        this.items = list;
        this.hasMore = hasMore;
    }
}
