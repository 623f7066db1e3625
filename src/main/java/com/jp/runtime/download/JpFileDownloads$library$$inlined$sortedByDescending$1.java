/*
 * Orders DownloadWorkTally values by latest, largest first, by comparing the second argument's
 * value against the first's.
 */
package com.jp.runtime.download;

import java.util.Comparator;

public final class JpFileDownloads$library$$inlined$sortedByDescending$1<T> implements Comparator {
    @Override
    public final int compare(Object t1, Object t2) {
        long l1 = ((DownloadWorkTally) t2).getLatest();
        return Long.valueOf(l1).compareTo(((DownloadWorkTally) t1).getLatest());
    }
}
