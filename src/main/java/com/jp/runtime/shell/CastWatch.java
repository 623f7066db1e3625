/*
 * Three watch states, PLAYING, FAILED and WAIT, with the entries list built once from values().
 */
package com.jp.runtime.shell;

import com.jp.bootstrap.internal.EnumEntries;
import com.jp.bootstrap.internal.EnumEntriesKt;

public enum CastWatch {
    PLAYING,
    FAILED,
    WAIT;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
