package com.jp.runtime.shell;

import com.jp.runtime.shell.internal.EnumEntries;
import com.jp.runtime.shell.internal.EnumEntriesFactory;

/**
 * Ordinals and getEntries follow declaration order, so reordering changes both.
 */
public enum PlayerDoubleTapAction {
    SEEK_BACK,
    TOGGLE_PLAYBACK,
    SEEK_FORWARD;

    private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

    public static EnumEntries getEntries() {
        return PlayerDoubleTapAction.$ENTRIES;
    }
}
