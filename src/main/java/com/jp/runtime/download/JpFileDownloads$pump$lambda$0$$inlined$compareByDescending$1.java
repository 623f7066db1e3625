/*
 * Orders tasks by priority, highest first, by comparing the second task's priority with the
 * first's; the thenBy comparator wraps it.
 */
package com.jp.runtime.download;

import java.util.Comparator;

public final class JpFileDownloads$pump$lambda$0$$inlined$compareByDescending$1<T> implements Comparator {
    @Override
    public final int compare(Object t1, Object t2) {
        long l1 = ((JpFileDownloads.Task) t2).getPriority();
        return Long.valueOf(l1).compareTo(((JpFileDownloads.Task) t1).getPriority());
    }
}
