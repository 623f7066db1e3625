/*
 * Small string helpers on plain Java String methods; split cuts at any of several single
 * characters and keeps every empty part.
 */
package com.jp.bootstrap.internal;

import java.util.ArrayList;
import java.util.List;

/** String helpers. */
public final class StringUtil {
    private StringUtil() {
    }

    public static CharSequence normalize(CharSequence value) {
        // Java trim drops leading and trailing characters up to the space code, including tabs and
        // newlines.
        return value.toString().trim();
    }

    public static boolean contains(CharSequence value, char c) {
        return value.toString().indexOf(c) >= 0;
    }

    public static boolean containsChar(CharSequence value, char c) {
        return contains(value, c);
    }

    public static boolean startsWith(CharSequence value, char c) {
        // An empty value gives false rather than throwing.
        return value.length() > 0 && value.charAt(0) == c;
    }

    public static String removeSuffix(String value, String suffix) {
        // "file.tmp" with ".tmp" gives "file"; a value without the suffix comes back unchanged.
        return value.endsWith(suffix) ? value.substring(0, value.length() - suffix.length()) : value;
    }

    /** Splits at each of the delimiters, keeping empty parts. */
    public static List<String> split(CharSequence value, char[] delimiters) {
        List<String> parts = new ArrayList<>();
        String text = value.toString();
        int start = 0;
        // With ',' as delimiter, "a,,b" gives "a", "" and "b". A trailing delimiter yields a final
        // empty part.
        for (int i = 0; i < text.length(); i++) {
            for (char delimiter : delimiters) {
                if (text.charAt(i) == delimiter) {
                    parts.add(text.substring(start, i));
                    start = i + 1;
                    break;
                }
            }
        }
        // The text after the last delimiter is always added, so an empty input gives one empty
        // part.
        parts.add(text.substring(start));
        return parts;
    }

    public static List<String> splitAny(CharSequence value, char[] delimiters) {
        return split(value, delimiters);
    }
}
