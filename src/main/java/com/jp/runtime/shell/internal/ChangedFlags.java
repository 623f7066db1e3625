package com.jp.runtime.shell.internal;

import androidx.compose.runtime.RecomposeScopeImplKt;

/** The changed flags a restarted composable passes on. */
public final class ChangedFlags {
    private ChangedFlags() {
    }

    public static int updateChangedFlags(int flags) {
        return RecomposeScopeImplKt.updateChangedFlags(flags);
    }
}
