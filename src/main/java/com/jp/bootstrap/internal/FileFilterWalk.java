/*
 * Filters the files of a walk into a list up front, then iterates that list.
 */
package com.jp.bootstrap.internal;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import kotlin.sequences.Sequence;

/** The files of a walk for which the predicate gives the wanted answer. */
public final class FileFilterWalk implements Iterable<File> {
    private final Sequence<File> walk;
    /**
     * True keeps the files the predicate accepts, and false keeps the ones it rejects.
     */
    private final boolean sendWhen;
    private final Predicate<File> predicate;

    public FileFilterWalk(Sequence<File> walk, boolean sendWhen, Predicate<File> predicate) {
        this.walk = walk;
        this.sendWhen = sendWhen;
        this.predicate = predicate;
    }

    @Override
    public Iterator<File> iterator() {
        // Each call walks the whole tree again and collects every match before the first one is
        // returned; an empty walk gives an empty iterator.
        List<File> files = new ArrayList<>();
        Iterator<File> walked = walk.iterator();
        while (walked.hasNext()) {
            File file = walked.next();
            if (predicate.test(file) == sendWhen) {
                files.add(file);
            }
        }
        return files.iterator();
    }
}
