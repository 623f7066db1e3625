/*
 * Picture scaling modes, each carrying its display label. next cycles through them for a toggle,
 * and getEntries exposes a list built once from values().
 */
package com.jp.runtime.shell;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum FilmPictureMode {
    FIT("\u539f\u59cb\u6bd4\u4f8b"),
    ZOOM("\u88c1\u5207\u94fa\u6ee1"),
    STRETCH("\u62c9\u4f38\u5168\u5c4f");

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    private final String label;

    FilmPictureMode(String str) {
        this.label = str;
    }

    public static EnumEntries getEntries() {
        return entries;
    }

    public final String getLabel() {
        return this.label;
    }

    /**
     * Cycles FIT, then ZOOM, then STRETCH, then back to FIT. Anything that is neither FIT nor ZOOM
     * maps to FIT.
     */
    public final FilmPictureMode next() {
        if (this == FIT) {
            return ZOOM;
        }
        return this == ZOOM ? STRETCH : FIT;
    }
}
