/*
 * Mapper whose id, fixed at construction, selects one of the download code's functions: ids 1 to 4
 * take a DownloadAdmission and return a queue or admission key, 8 and 9 take a line of text, and
 * 10 takes a byte.
 */
package com.jp.bootstrap.internal;

import com.jp.runtime.download.DownloadAdmission;
import com.jp.runtime.download.JpDownloadSchedulerKt;
import com.jp.runtime.download.JpFileDownloadsKt;

/** The download code's one-argument lambdas, by id. */
public final class KeySelector implements Mapper {
    private final int id;

    public KeySelector(int id) {
        this.id = id;
    }

    @Override
    public Object invoke(Object value) {
        // Ids 5 to 7 and any id outside 1 to 10 fall to default and throw on each call; an
        // argument of the wrong type fails its cast with ClassCastException.
        switch (id) {
            case 1:
                return JpDownloadSchedulerKt.queueStopKey((DownloadAdmission) value);
            case 2:
                return JpDownloadSchedulerKt.queueStartTimeKey((DownloadAdmission) value);
            case 3:
                return JpDownloadSchedulerKt.admissionStopKey((DownloadAdmission) value);
            case 4:
                return JpDownloadSchedulerKt.admissionStartTimeKey((DownloadAdmission) value);
            case 8:
                return JpFileDownloadsKt.trimLine((String) value);
            case 9:
                return JpFileDownloadsKt.isSegmentLine((String) value);
            case 10:
                // The value must be a boxed Byte; an Integer fails the cast.
                return JpFileDownloadsKt.hexByte((Byte) value);
            default:
                throw new IllegalArgumentException("key selector " + id);
        }
    }
}
