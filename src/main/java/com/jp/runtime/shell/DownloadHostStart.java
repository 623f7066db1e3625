/*
 * Three start modes, skip, now or defer, with their entries list built once and shared.
 */
package com.jp.runtime.shell;

import com.jp.runtime.shell.internal.EnumEntryList;
import com.jp.runtime.shell.internal.EnumEntrySupport;

public enum DownloadHostStart {
    Skip,
    Now,
    Defer;

    private static final EnumEntryList $ENTRIES = EnumEntrySupport.entriesOf(values());

    public static EnumEntryList getEntries() {
        return $ENTRIES;
    }
}
