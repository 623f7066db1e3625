/*
 * Returns the exception held by a Failure outcome, or null for any other value, including null and
 * successful results.
 */
package com.jp.bootstrap.internal;

/** Reads the throwable of a runCatching outcome. */
public final class ResultUtils {
    private ResultUtils() {
    }

    public static Throwable exceptionOrNull(Object result) {
        return result instanceof Failure ? ((Failure) result).exception : null;
    }

    public static Throwable exceptionOf(Object result) {
        return exceptionOrNull(result);
    }
}
