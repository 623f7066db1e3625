/*
 * Two dispatch modes for an offline release, with a single entry list built once from values() and
 * shared by every caller.
 */
package com.jp.runtime.download;

import com.jp.bootstrap.internal.EnumEntryList;
import com.jp.bootstrap.internal.EnumEntryLists;

/**
 * Chooses between inline and post-and-wait dispatch for an offline release.
 */
public enum OfflineReleaseDispatch {
    INLINE,
    POST_AND_WAIT;

    private static final EnumEntryList ENTRIES = EnumEntryLists.of(values());

    public static EnumEntryList getEntries() {
        return ENTRIES;
    }
}
