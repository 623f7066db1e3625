/*
 * Throws IllegalArgumentException with the given message and never returns normally.
 */
package com.jp.runtime.shell.internal;

/** A failed requirement. */
public final class ContractChecks {
    private ContractChecks() {
    }

    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
