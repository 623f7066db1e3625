/*
 * Four outcomes for the fullscreen chrome gate: wait, reveal, abort or cancel, with a shared
 * entries list.
 */
package com.jp.runtime.shell;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EmbeddedFullscreenChromeDecision {
    WAIT,
    REVEAL,
    ABORT,
    CANCEL;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
