/*
 * The three ways a download resume can be handled.
 */
package com.jp.runtime.download;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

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
