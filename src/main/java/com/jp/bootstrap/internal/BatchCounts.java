package com.jp.bootstrap.internal;

/** A pair of values: a page of items with its total, or two parts of one identity. */
public final class BatchCounts<A, B> {
    public final A items;
    public final B total;

    public BatchCounts(A items, B total) {
        this.items = items;
        this.total = total;
    }

    public A getItems() {
        return items;
    }

    public B getTotal() {
        return total;
    }
}
