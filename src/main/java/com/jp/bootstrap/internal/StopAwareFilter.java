package com.jp.bootstrap.internal;

import com.jp.runtime.download.DownloadAdmission;
import com.jp.runtime.download.JpDownloadSchedulerKt;

/** Admission predicate 0: the row is not paused by the user, unless resume-all lets it through. */
public final class StopAwareFilter implements Mapper {
    private final int id;
    private final boolean liveFirst;

    public StopAwareFilter(int id, boolean liveFirst) {
        this.id = id;
        this.liveFirst = liveFirst;
    }

    @Override
    public Object invoke(Object row) {
        if (id != 0) {
            throw new IllegalArgumentException("stop filter " + id);
        }
        return JpDownloadSchedulerKt.admissionNotUserPaused(liveFirst, (DownloadAdmission) row);
    }
}
