/*
 * The three ways a download resume can be handled.
 */
package com.jp.runtime.download;

import com.jp.bootstrap.internal.EnumEntries;
import com.jp.bootstrap.internal.EnumEntriesKt;

public enum DownloadResumeAction {
    RE_ADD,
    CLEAR_STOP_REASON,
    REJECT_MISSING;

    /**
     * Built once from values() and shared by every getEntries() call.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
