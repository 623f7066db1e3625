/*
 * Sorts tasks by creation time, oldest first; Long.compareTo gives the sign directly, without the
 * overflow a subtraction could cause.
 */
package com.jp.runtime.download;

import java.util.Comparator;

public final class JpFileDownloads$query$lambda$6$$inlined$sortedBy$1<T> implements Comparator {
    @Override
    public final int compare(Object t1, Object t2) {
        long l1 = ((JpFileDownloads.Task) t1).getCreated();
        return Long.valueOf(l1).compareTo(((JpFileDownloads.Task) t2).getCreated());
    }
}
