/*
 * Shared UTF-8 charset for converting between bytes and text.
 */
package com.jp.bootstrap.internal;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Kotlin's default charset, UTF-8. */
public final class TextCharsets {
    public static final Charset DEFAULT = StandardCharsets.UTF_8;

    private TextCharsets() {
    }
}
