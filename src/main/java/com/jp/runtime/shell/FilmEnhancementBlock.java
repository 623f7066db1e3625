/*
 * Enumerates the values filmEnhancementBlock can return, in its check order; getEntries returns a
 * list built once from values().
 */
package com.jp.runtime.shell;

import com.jp.bootstrap.internal.EnumEntryList;
import com.jp.bootstrap.internal.EnumEntryLists;

public enum FilmEnhancementBlock {
    PROTECTED,
    HDR,
    WIDE_GAMUT;

    private static final EnumEntryList entries = EnumEntryLists.fromValues(values());

    public static EnumEntryList getEntries() {
        return entries;
    }
}
