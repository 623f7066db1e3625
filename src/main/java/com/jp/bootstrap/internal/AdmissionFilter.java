/*
 * Applies the download scheduler's admissionSelectedIdle check to each row it is given, using the
 * selected set fixed at construction.
 */
package com.jp.bootstrap.internal;

import com.jp.runtime.download.DownloadAdmission;
import com.jp.runtime.download.JpDownloadSchedulerKt;

import java.util.Set;

/** Admission predicate 1: the row is selected and transferring. */
public final class AdmissionFilter implements Mapper {
    private final int id;
    private final Set<String> selected;

    public AdmissionFilter(int id, Set<String> selected) {
        this.id = id;
        this.selected = selected;
    }

    @Override
    public Object invoke(Object row) {
        // Only id 1 exists, so any other id fails on the first call rather than at construction.
        if (id != 1) {
            throw new IllegalArgumentException("admission filter " + id);
        }
        // The row must be a DownloadAdmission, or the cast throws ClassCastException.
        return JpDownloadSchedulerKt.admissionSelectedIdle(selected, (DownloadAdmission) row);
    }
}
