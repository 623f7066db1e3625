package com.jp.runtime.shell;

import com.jp.runtime.shell.internal.EnumEntryList;
import com.jp.runtime.shell.internal.EnumEntrySupport;

public enum EmbeddedPlayerBackDecision {
    EXIT_FULLSCREEN,
    DISMISS_CHROME,
    DISPATCH_TO_WEB;

    /**
     * Built once from values(), so callers reuse a single list.
     */
    private static final EnumEntryList $ENTRIES = EnumEntrySupport.entriesOf(values());

    public static EnumEntryList getEntries() {
        return $ENTRIES;
    }
}
