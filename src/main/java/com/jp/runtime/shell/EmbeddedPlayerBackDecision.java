/*
 * Three outcomes for a back press on the embedded player, with their entries list built once and
 * shared.
 */
package com.jp.runtime.shell;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum EmbeddedPlayerBackDecision {
    EXIT_FULLSCREEN,
    DISMISS_CHROME,
    DISPATCH_TO_WEB;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
