/*
 * Static Java entry points to kotlin.text functions on strings and char sequences. Each call
 * passes the arguments on, with fixed flags where Kotlin has defaults. split is always
 * case-sensitive with no limit, and replace is case-sensitive.
 */
package com.jp.bootstrap.internal;

import java.util.List;

import kotlin.text.StringsKt;

/** Kotlin's string functions, for the download code. */
public final class StringTrimmer {
    private StringTrimmer() {
    }

    public static CharSequence trim(CharSequence value) {
        return StringsKt.trim(value);
    }

    public static boolean isBlank(CharSequence value) {
        return StringsKt.isBlank(value);
    }

    /** The text before the first delimiter, or the whole text without one. */
    public static String substringBefore(String value, char delimiter) {
        // The whole text is the fallback value, so "a:b" with ':' gives "a" and "ab" gives "ab".
        return StringsKt.substringBefore(value, delimiter, value);
    }

    public static boolean endsWith(String value, String suffix, boolean ignoreCase) {
        return StringsKt.endsWith(value, suffix, ignoreCase);
    }

    public static boolean contains(CharSequence value, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(value, other, ignoreCase);
    }

    public static List<String> split(CharSequence value, String[] delimiters) {
        // Case-sensitive and with limit 0, so "a,,b" split by "," gives "a", "" and "b".
        return StringsKt.split(value, delimiters, false, 0);
    }

    public static String replace(String value, String oldValue, String newValue) {
        return StringsKt.replace(value, oldValue, newValue, false);
    }

    public static String take(int count, String value) {
        // A count larger than the length returns the whole string; a negative count throws
        // IllegalArgumentException.
        return StringsKt.take(value, count);
    }

    public static int indexOf(CharSequence value, String other, int startIndex, boolean ignoreCase, int defaults) {
        return StringsKt.indexOf(value, other, startIndex, ignoreCase);
    }

    public static CharSequence replaceRange(CharSequence value, int startIndex, int endIndex, CharSequence replacement) {
        // endIndex is exclusive: "abcd" with 1, 3 and "X" gives "aXd". An end below the start
        // throws IndexOutOfBoundsException.
        return StringsKt.replaceRange(value, startIndex, endIndex, replacement);
    }
}
