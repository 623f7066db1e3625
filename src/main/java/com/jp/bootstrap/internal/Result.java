package com.jp.bootstrap.internal;

/** Reads the throwable of a runCatching outcome. */
public final class Result {
    private Result() {
    }

    public static Throwable exceptionOrNull(Object result) {
        return ResultUtils.exceptionOrNull(result);
    }

    public static Throwable exceptionOf(Object result) {
        return ResultUtils.exceptionOrNull(result);
    }
}
