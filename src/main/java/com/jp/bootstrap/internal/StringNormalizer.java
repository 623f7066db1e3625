/*
 * Replaces every occurrence of one character with another through String.replace.
 */
package com.jp.bootstrap.internal;

/** Character replacement in strings. */
public final class StringNormalizer {
    private StringNormalizer() {
    }

    public static String replaceChar(String value, char oldChar, char newChar) {
        return value.replace(oldChar, newChar);
    }
}
