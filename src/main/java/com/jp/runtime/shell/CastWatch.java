/*
 * Three watch states, PLAYING, FAILED and WAIT, with the entries list built once from values().
 */
package com.jp.runtime.shell;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CastWatch {
    PLAYING,
    FAILED,
    WAIT;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
