/*
 * Implements AtomicFileSystem with java.nio file moves. A write goes to a hidden, uniquely named
 * temp file beside the target, is synced to disk, and is then atomically renamed over the target.
 * A directory commit moves the source into place only when the target does not exist yet.
 */
package com.jp.release;

import com.jp.bootstrap.internal.ErrorLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

public final class JvmAtomicFileSystem implements AtomicFileSystem {
    @Override
    public void commitDirectory(File source, File target) throws IOException {
        // When the target exists, the method returns without moving anything, so the source
        // directory stays where it was.
        if (target.exists()) {
            ErrorLogger.warn("Release target already exists");
            return;
        }
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void writeAtomically(File file, byte[] content) {
        file.getParentFile().mkdirs();
        // Keeping the temp file in the target's own directory lets ATOMIC_MOVE be a rename within
        // one filesystem.
        File temp = new File(file.getParentFile(), "." + file.getName() + "." + UUID.randomUUID() + ".tmp");
        try {
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(content);
                output.getFD().sync();
            }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Throwable thrown) {
            // Checked exceptions propagate undeclared, as the interface method declares none.
            throw rethrow(thrown);
        } finally {
            // After a failed write or move, this removes the temp file; after a successful move it
            // no longer exists.
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
