/*
 * The kinds of heads-up display shown during a player gesture: seek, volume, brightness, speed or
 * skip.
 */
package com.jp.runtime.shell;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

enum PlayerGestureHudKind {
    SEEK,
    VOLUME,
    BRIGHTNESS,
    SPEED,
    SKIP;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return PlayerGestureHudKind.$ENTRIES;
    }
}
