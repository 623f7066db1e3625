package com.jp.bootstrap.internal;

import java.nio.file.CopyOption;
import java.nio.file.StandardCopyOption;

/** File move options; info is a failed check of the download admin and throws with its code. */
public final class DiagnosticLogger {
    private DiagnosticLogger() {
    }

    public static void info(String code) {
        throw new IllegalStateException(code);
    }

    public static CopyOption atomicMoveOptions() {
        return StandardCopyOption.ATOMIC_MOVE;
    }

    public static CopyOption copyOptions() {
        return StandardCopyOption.REPLACE_EXISTING;
    }
}
