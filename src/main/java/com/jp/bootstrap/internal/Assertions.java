package com.jp.bootstrap.internal;

import android.content.Context;

import com.jp.release.ReleaseSlotStore;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** Small static helpers of the host. */
public final class Assertions {
    private Assertions() {
    }

    @SafeVarargs
    public static <T> Set<T> setOf(T... elements) {
        return new LinkedHashSet<>(Arrays.asList(elements));
    }

    /** The runtime updater of the host, with the release settings shipped with the app. */
    public static RuntimeUpdate createRuntimeUpdate(Context context, ReleaseSlotStore slots) {
        return new RuntimeUpdate(context, slots, ReleaseSettings.read(context));
    }
}
