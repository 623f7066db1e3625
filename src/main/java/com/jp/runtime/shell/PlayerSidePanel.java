package com.jp.runtime.shell;

import com.jp.runtime.shell.internal.EnumEntries;
import com.jp.runtime.shell.internal.EnumEntriesFactory;

/**
 * getEntries returns the panels in declaration order.
 */
enum PlayerSidePanel {
    MORE,
    SPEED,
    QUALITY;

    private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

    public static EnumEntries getEntries() {
        return PlayerSidePanel.$ENTRIES;
    }
}
