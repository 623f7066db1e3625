/*
 * Holds private release-slot constants: a default core failure threshold of 2, a cap of 32
 * quarantined releases, and a superseded failure code.
 */
package com.jp.release;

public final class ReleaseSlotStoreKt {
    private static final int DEFAULT_CORE_FAILURE_THRESHOLD = 2;
    private static final int MAX_QUARANTINED_RELEASES = 32;

    private static final String BUILTIN_SUPERSEDED_FAILURE_CODE = "superseded_by_host";
}
