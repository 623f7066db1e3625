package com.jp.runtime.shell.internal;

/** Kotlin's string functions, for the shell. */
public final class StringUtils {
    private StringUtils() {
    }

    public static CharSequence trim(CharSequence value) {
        return kotlin.text.StringsKt.trim(value);
    }
}
