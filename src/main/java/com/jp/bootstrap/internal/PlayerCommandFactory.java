package com.jp.bootstrap.internal;

import java.io.File;
import java.util.function.Predicate;

/** Lambdas of the host told apart by their id: 14 keeps regular files. */
public final class PlayerCommandFactory implements Predicate<File> {
    private final int id;

    public PlayerCommandFactory(int id) {
        this.id = id;
    }

    @Override
    public boolean test(File file) {
        if (id == 14) {
            return file.isFile();
        }
        throw new IllegalStateException("Unknown lambda " + id);
    }
}
