/*
 * Three host screen decisions, PRESENT, HIDE_INVISIBLE and HIDE_GONE, with the entries list built
 * once from values().
 */
package com.jp.runtime.shell;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EmbeddedHostScreenDecision {
    PRESENT,
    HIDE_INVISIBLE,
    HIDE_GONE;

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
