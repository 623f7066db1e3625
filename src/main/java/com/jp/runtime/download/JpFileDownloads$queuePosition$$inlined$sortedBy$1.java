/*
 * Sorts task views by creation time, oldest first, by comparing the boxed long values.
 */
package com.jp.runtime.download;

import java.util.Comparator;

public final class JpFileDownloads$queuePosition$$inlined$sortedBy$1<T> implements Comparator {
    @Override
    public final int compare(Object t1, Object t2) {
        long l1 = ((JpFileDownloads.TaskView) t1).getCreated();
        return Long.valueOf(l1).compareTo(((JpFileDownloads.TaskView) t2).getCreated());
    }
}
