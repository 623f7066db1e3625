package com.jp.bootstrap.internal;

/** The failed outcome of a runCatching block. */
public final class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }
}
