/*
 * Resolves relative paths, deletes file trees, and splits paths into a root and segments.
 */
package com.jp.bootstrap.internal;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.io.FileTreeWalk;
import kotlin.io.FileWalkDirection;

/** File helpers. */
public final class Files2 {
    private Files2() {
    }

    public static File resolve(File base, String relative) {
        File child = new File(relative);
        // An absolute argument wins, so (/a, /b) gives /b and (/a, c) gives /a/c.
        return child.isAbsolute() ? child : new File(base, relative);
    }

    /** Deletes the file or the whole tree; true when nothing is left. */
    public static boolean deleteRecursively(File file) {
        boolean deleted = true;
        // Bottom-up order removes children before their directory, so each directory is empty by
        // the time it is deleted.
        Iterator<File> files = new FileTreeWalk(file, FileWalkDirection.BOTTOM_UP).iterator();
        while (files.hasNext()) {
            File item = files.next();
            // A file that is already gone counts as deleted; one failure makes the result false,
            // but the walk goes on.
            deleted = (item.delete() || !item.exists()) && deleted;
        }
        return deleted;
    }

    public static FilePathComponents toComponents(File file) {
        Path path = file.toPath();
        Path root = path.getRoot();
        List<File> segments = new ArrayList<>();
        for (Path segment : path) {
            segments.add(segment.toFile());
        }
        // A relative path gets an empty File as its root; segments leave out the root, so /a/b
        // gives [a, b].
        return new FilePathComponents(new File(root == null ? "" : root.toString()), segments);
    }
}
