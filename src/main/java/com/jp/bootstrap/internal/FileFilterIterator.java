/*
 * Iterates the files a FileFilterWalk keeps by delegating to that walk's iterator.
 */
package com.jp.bootstrap.internal;

import java.io.File;
import java.util.Iterator;

/** Iterates a filtered walk. */
public final class FileFilterIterator implements Iterator<File> {
    private final Iterator<File> files;

    public FileFilterIterator(FileFilterWalk walk) {
        // The walk runs once, here at construction, and not on later calls.
        files = walk.iterator();
    }

    @Override
    public boolean hasNext() {
        return files.hasNext();
    }

    @Override
    public File next() {
        return files.next();
    }
}
