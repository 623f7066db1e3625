/*
 * Hands java.nio copy options, and the path a move produced, to callers that hold them as plain
 * objects.
 */
package com.jp.runtime.shell.internal;

import java.nio.file.CopyOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** File move options and the result of a move. */
public final class FileApiCompat {
    private FileApiCompat() {
    }

    public static CopyOption atomicMove() {
        return StandardCopyOption.ATOMIC_MOVE;
    }

    public static CopyOption replaceExisting() {
        return StandardCopyOption.REPLACE_EXISTING;
    }

    /**
     * Casts without a check, so a value that is not a Path throws ClassCastException here.
     */
    public static Path asPath(Object moved) {
        return (Path) moved;
    }
}
