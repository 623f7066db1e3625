package com.jp.bootstrap.internal;

/** String concatenation. */
public final class HashCombiner {
    private HashCombiner() {
    }

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }
}
