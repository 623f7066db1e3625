package com.jp.bootstrap.internal;

import kotlin.jvm.functions.Function1;

/** Byte array text. */
public final class ByteArrayOps {
    private ByteArrayOps() {
    }

    /** Joins each byte as the formatter writes it, with no separator. */
    public static String toHex(byte[] bytes, Function1<Object, Object> formatter) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) {
            out.append(formatter.invoke(value));
        }
        return out.toString();
    }
}
