package com.jp.bootstrap.internal;

import java.nio.file.CopyOption;
import java.nio.file.StandardCopyOption;

/** File move options, and failed checks. */
public final class DiagnosticLogger {
    private DiagnosticLogger() {
    }

    public static CopyOption atomicMoveOptions() {
        return StandardCopyOption.ATOMIC_MOVE;
    }

    public static CopyOption copyOptions() {
        return StandardCopyOption.REPLACE_EXISTING;
    }

    public static void info(String message) {
        throw new IllegalStateException(message);
    }
}
