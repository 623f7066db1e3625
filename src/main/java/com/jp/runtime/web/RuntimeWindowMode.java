/*
 * Lists the two window modes, content and immersive media, with an entries list built once from
 * values().
 */
package com.jp.runtime.web;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RuntimeWindowMode {
    CONTENT,
    MEDIA_IMMERSIVE;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
