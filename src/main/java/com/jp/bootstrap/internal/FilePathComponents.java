package com.jp.bootstrap.internal;

import java.io.File;
import java.util.List;

/** A file path split into its root and its name segments. */
public final class FilePathComponents {
    public final File root;
    public final List<File> segments;

    public FilePathComponents(File root, List<File> segments) {
        this.root = root;
        this.segments = segments;
    }
}
