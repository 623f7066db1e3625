/*
 * Wraps another comparator and falls back to creation time when it reports a tie, so tasks of
 * equal priority sort oldest first. Any non-zero result from the wrapped comparator decides on its
 * own.
 */
package com.jp.runtime.download;

import java.util.Comparator;

public final class JpFileDownloads$pump$lambda$0$$inlined$thenBy$1<T> implements Comparator {
    final Comparator primary;

    public JpFileDownloads$pump$lambda$0$$inlined$thenBy$1(Comparator primary) {
        this.primary = primary;
    }

    @Override
    public final int compare(Object t1, Object t2) {
        int order = this.primary.compare(t1, t2);
        if (order != 0) {
            return order;
        }
        long l1 = ((JpFileDownloads.Task) t1).getCreated();
        return Long.valueOf(l1).compareTo(((JpFileDownloads.Task) t2).getCreated());
    }
}
