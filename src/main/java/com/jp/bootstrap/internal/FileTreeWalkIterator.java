/*
 * Adapts a tree walk sequence to a plain Iterator by delegating each call.
 */
package com.jp.bootstrap.internal;

import java.io.File;
import java.util.Iterator;

import kotlin.sequences.Sequence;

/** Iterates the files of a tree walk. */
public final class FileTreeWalkIterator implements Iterator<File> {
    private final Iterator<File> files;

    public FileTreeWalkIterator(Sequence<File> walk) {
        // The sequence's iterator is taken once, so this object goes through the walk a single
        // time.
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
