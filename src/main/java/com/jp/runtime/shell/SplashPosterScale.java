/*
 * Declares two constants, Crop and Fit, exposed as an EntryList built once in the static
 * initializer.
 */
package com.jp.runtime.shell;

import com.jp.bootstrap.internal.EntryList;
import com.jp.bootstrap.internal.EntryLists;

public enum SplashPosterScale {
    Crop,
    Fit;

    private static final EntryList $ENTRIES;

    static {
        $ENTRIES = EntryLists.of(values());
    }

    public static EntryList getEntries() {
        return $ENTRIES;
    }
}
