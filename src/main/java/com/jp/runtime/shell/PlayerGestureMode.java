/*
 * Which gesture is in progress. NONE is the tracker's default; the long-press modes cover speed
 * and rewind.
 */
package com.jp.runtime.shell;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PlayerGestureMode {
    NONE,
    SEEK,
    VOLUME,
    BRIGHTNESS,
    LONG_PRESS_SPEED,
    LONG_PRESS_REWIND;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return PlayerGestureMode.$ENTRIES;
    }
}
