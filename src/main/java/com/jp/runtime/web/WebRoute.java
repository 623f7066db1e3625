/*
 * Names the web routes the runtime knows, each paired with the lower-case string returned by
 * getValue, with an entries list built once from values().
 */
package com.jp.runtime.web;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum WebRoute {
    HEALTH("health"),
    HOME("home"),
    SHORTS("shorts"),
    DETAIL("detail"),
    COMMENTS("comments");

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

    private final String value;

    WebRoute(String value) {
        this.value = value;
    }

    public static EnumEntries getEntries() {
        return $ENTRIES;
    }

    public final String getValue() {
        return this.value;
    }
}
