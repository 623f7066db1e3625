/*
 * Lists three outcomes for a core failure and exposes its entries through a single cached
 * EnumEntries built from values().
 */
package com.jp.release;

import kotlin.enums.EnumEntries;
import com.jp.bootstrap.internal.ObjectUtils;

public enum CoreFailureDecision {
    IGNORED,
    RECORDED,
    ROLLED_BACK;

    private static final EnumEntries $ENTRIES = ObjectUtils.enumEntries(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
