package com.jp.runtime.shell.internal;

/** Reads the throwable of a runCatching outcome. */
public final class ResultChecks {
    private ResultChecks() {
    }

    public static Throwable exceptionOrNull(Object result) {
        return result instanceof FailedResult ? ((FailedResult) result).exception : null;
    }
}
