/*
 * Declares five constants and exposes them in declaration order as an EntryList built once from
 * values().
 */
package com.jp.runtime.shell;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

enum SavedKind {
    PLAYING,
    FAILED,
    CANCELLED,
    MISSING,
    UNREACHABLE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
