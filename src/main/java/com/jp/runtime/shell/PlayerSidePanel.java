/*
 * The side panels the player can show: more options, speed, or quality.
 */
package com.jp.runtime.shell;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

enum PlayerSidePanel {
    MORE,
    SPEED,
    QUALITY;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return PlayerSidePanel.$ENTRIES;
    }
}
