/*
 * The entries list is built once from values() when the class loads, and getEntries returns that
 * same list on every call.
 */
package com.jp.runtime.shell;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * 短视频式全屏手势的判定轴：待定、横向或纵向。
 */
public enum ShortFullscreenGestureAxis {
    PENDING,
    HORIZONTAL,
    VERTICAL;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
