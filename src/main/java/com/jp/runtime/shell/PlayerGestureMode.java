package com.jp.runtime.shell;

import com.jp.runtime.shell.internal.EnumEntries;
import com.jp.runtime.shell.internal.EnumEntriesFactory;

public enum PlayerGestureMode {
    /**
     * PlayerGestureTracker starts in NONE.
     */
    NONE,
    SEEK,
    VOLUME,
    BRIGHTNESS,
    LONG_PRESS_SPEED,
    LONG_PRESS_REWIND;

    private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

    public static EnumEntries getEntries() {
        return PlayerGestureMode.$ENTRIES;
    }
}
