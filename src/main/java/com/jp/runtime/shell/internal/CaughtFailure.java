package com.jp.runtime.shell.internal;

/** The failed outcome of a runCatching block. */
public final class CaughtFailure {
    public final Throwable exception;

    public CaughtFailure(Throwable exception) {
        this.exception = exception;
    }
}
