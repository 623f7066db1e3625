/*
 * Enumerates the values filmEnhancementBlock can return, in its check order; getEntries returns a
 * list built once from values().
 */
package com.jp.runtime.shell;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum FilmEnhancementBlock {
    PROTECTED,
    HDR,
    WIDE_GAMUT;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
