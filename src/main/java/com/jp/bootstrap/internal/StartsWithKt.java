package com.jp.bootstrap.internal;

import kotlin.text.StringsKt;

/** Kotlin's startsWith and replace; a null text does not start with anything. */
public final class StartsWithKt {
    private StartsWithKt() {
    }

    public static boolean startsWith(String value, String prefix) {
        return startsWith(value, prefix, false);
    }

    public static boolean startsWith(String value, String prefix, boolean ignoreCase) {
        return value != null && StringsKt.startsWith(value, prefix, ignoreCase);
    }

    public static String replace(String value, String oldValue, String newValue, boolean ignoreCase) {
        return StringsKt.replace(value, oldValue, newValue, ignoreCase);
    }
}
