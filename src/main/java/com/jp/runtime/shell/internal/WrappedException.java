package com.jp.runtime.shell.internal;

/**
 * Carries the cause and a length, both passed unchanged to the base class.
 */
public final class WrappedException extends ReadableSourceException {
    public WrappedException(Exception exception, int length) {
        super(exception, length);
    }
}
