/*
 * Declares five constants and exposes them in declaration order as an EntryList built once from
 * values().
 */
package com.jp.runtime.shell;

import com.jp.bootstrap.internal.EntryList;
import com.jp.bootstrap.internal.EntryLists;

enum SavedKind {
    PLAYING,
    FAILED,
    CANCELLED,
    MISSING,
    UNREACHABLE;

    private static final EntryList $ENTRIES = EntryLists.of(values());

    public static EntryList getEntries() {
        return $ENTRIES;
    }
}
