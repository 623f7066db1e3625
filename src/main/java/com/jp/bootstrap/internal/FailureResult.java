package com.jp.bootstrap.internal;

/** The failed outcome of a runCatching block. */
public final class FailureResult {
    public final Throwable exception;

    public FailureResult(Throwable exception) {
        this.exception = exception;
    }
}
