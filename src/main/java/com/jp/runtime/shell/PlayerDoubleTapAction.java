/*
 * The three actions a double tap on the player can trigger: seek back, toggle playback, or seek
 * forward.
 */
package com.jp.runtime.shell;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PlayerDoubleTapAction {
    SEEK_BACK,
    TOGGLE_PLAYBACK,
    SEEK_FORWARD;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return PlayerDoubleTapAction.$ENTRIES;
    }
}
