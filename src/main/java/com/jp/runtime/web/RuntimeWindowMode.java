package com.jp.runtime.web;

import com.jp.runtime.shell.internal.EnumEntries;
import com.jp.runtime.shell.internal.EnumEntriesFactory;

public enum RuntimeWindowMode {
    CONTENT,
    MEDIA_IMMERSIVE;

    /**
     * Built once from values(), so getEntries returns the same instance instead of a new array on
     * each call.
     */
    private static final EnumEntries $ENTRIES = EnumEntriesFactory.create(values());

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }
}
