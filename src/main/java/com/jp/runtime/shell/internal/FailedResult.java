package com.jp.runtime.shell.internal;

/** The failed outcome of a runCatching block. */
public final class FailedResult {
    public final Throwable exception;

    public FailedResult(Throwable exception) {
        this.exception = exception;
    }
}
