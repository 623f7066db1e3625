package com.jp.bootstrap.internal;

import org.erdtman.jcs.JsonCanonicalizer;

import java.io.IOException;

/** The RFC 8785 canonical form of a JSON text; construction fails on text that is not strict JSON. */
public final class LogFactory {
    public final StringBuilder output;

    public LogFactory(byte[] json) {
        try {
            output = new StringBuilder(new JsonCanonicalizer(json).getEncodedString());
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid JSON: " + e.getMessage(), e);
        }
    }
}
