/*
 * Abstracts the two filesystem operations used for release installation: atomic file writes and
 * directory commits.
 */
package com.jp.release;

import java.io.File;
import java.io.IOException;

public interface AtomicFileSystem {
    void writeAtomically(File file, byte[] content);

    void commitDirectory(File source, File target) throws IOException;
}
