package com.jp.runtime.shell;

import com.jp.runtime.shell.internal.EnumEntries;
import com.jp.runtime.shell.internal.EnumEntriesFactory;

/**
 * getEntries lists the kinds in declaration order.
 */
enum PlayerGestureHudKind {
    SEEK,
    VOLUME,
    BRIGHTNESS,
    SPEED,
    SKIP;

    private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

    public static EnumEntries getEntries() {
        return PlayerGestureHudKind.$ENTRIES;
    }
}
