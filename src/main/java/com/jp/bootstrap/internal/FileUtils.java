package com.jp.bootstrap.internal;

import java.io.File;

import kotlin.io.FilesKt;

/** Kotlin's file functions. */
public final class FileUtils {
    private FileUtils() {
    }

    /** Copies the file over the target. */
    public static File copyFile(File source, File target) {
        return FilesKt.copyTo(source, target, true, 8 * 1024);
    }
}
