/*
 * Checks each listed release artifact against a root directory. The root must exist, each resolved
 * path must stay inside it, and each file's size and SHA-256 digest must match its manifest entry.
 * Verification stops at the first failing artifact, which is logged and raised as an IOException,
 * so a normal return means every artifact passed. The manifest's hex digests are turned into bytes
 * by a private helper and compared with MessageDigest.isEqual.
 */
package com.jp.release;

import com.jp.bootstrap.internal.ErrorLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public final class ArtifactIntegrity {
    public static final ArtifactIntegrity INSTANCE = new ArtifactIntegrity();

    private ArtifactIntegrity() {
    }

    public static void verify(List<ReleaseArtifact> artifacts, File root) throws IOException, NoSuchAlgorithmException {
        // Canonicalizing resolves symbolic links and ".." segments, so the containment check below
        // compares real paths.
        File canonicalRoot = root.getCanonicalFile();
        if (!canonicalRoot.isDirectory()) {
            ErrorLogger.warn("Artifact root is missing");
            throw new IOException("Artifact root is missing");
        }
        for (ReleaseArtifact artifact : artifacts) {
            File file = new File(canonicalRoot, artifact.getRelativePath()).getCanonicalFile();
            // Appending the separator rejects a sibling such as "/rel-old" under root "/rel" and
            // also rejects a path equal to the root itself.
            if (!file.getPath().startsWith(canonicalRoot.getPath() + File.separator)) {
                ErrorLogger.warn("Artifact escaped root");
                throw new IOException("Artifact escaped root");
            }
            if (!file.isFile()) {
                ErrorLogger.error("Artifact is missing: " + artifact.getName());
                throw new IOException("Artifact is missing: " + artifact.getName());
            }
            // Comparing lengths first rejects a wrong-sized file without reading and hashing its
            // contents.
            if (file.length() != artifact.getLength()) {
                ErrorLogger.error("Artifact length mismatch: " + artifact.getName());
                throw new IOException("Artifact length mismatch: " + artifact.getName());
            }
            byte[] expected = hexToBytes(artifact.getSha256());
            byte[] actual;
            try (FileInputStream input = new FileInputStream(file)) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[8192];
                int count;
                // The loop stops only when read returns -1 at end of file, so the whole file is
                // digested in chunks of 8192 bytes.
                while ((count = input.read(buffer)) >= 0) {
                    digest.update(buffer, 0, count);
                }
                actual = digest.digest();
            }
            if (!MessageDigest.isEqual(expected, actual)) {
                ErrorLogger.error("Artifact digest mismatch: " + artifact.getName());
                throw new IOException("Artifact digest mismatch: " + artifact.getName());
            }
        }
    }

    // Parses two characters per byte; an odd trailing character becomes a byte of its own.
    private static byte[] hexToBytes(String hex) {
        // A 64-character digest gives 32 bytes; a non-hex character makes Integer.parseInt throw
        // NumberFormatException.
        byte[] result = new byte[(hex.length() + 1) / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, Math.min(2 * i + 2, hex.length())), 16);
        }
        return result;
    }
}
