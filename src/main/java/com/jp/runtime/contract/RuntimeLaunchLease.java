/*
 * Keeps a file-based lease that marks one launch id, a UUID string, as the current launch in a
 * directory. activate writes "<id>.lease" and overwrites "current", and both files hold the id;
 * isActive holds only while both still name that id, so a newer activation in the same directory
 * retires older leases. accept turns an active lease into an "<id>.accepted" marker and removes
 * the lease, isAccepted checks that marker, and invalidate deletes whichever of the two still
 * names the id. Every file goes through writeAtomically and read, and read returns null for
 * anything malformed, so the checks report false instead of throwing.
 */
package com.jp.runtime.contract;

import com.jp.runtime.shell.internal.CloseHelper;
import com.jp.runtime.shell.internal.ContractChecks;
import com.jp.runtime.shell.internal.FailedResult;
import com.jp.runtime.shell.internal.FileApiCompat;
import com.jp.runtime.shell.internal.ObjectEquality;
import com.jp.runtime.shell.internal.ResultChecks;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.UUID;

public final class RuntimeLaunchLease {
    /**
     * This header is written before each id; read rejects any file whose first string differs.
     */
    private static final String MAGIC = "jp-runtime-launch-v1";
    private static final String CURRENT_FILE = "current";
    private static final String ACCEPTED_SUFFIX = ".accepted";
    public static final RuntimeLaunchLease INSTANCE = new RuntimeLaunchLease();

    private RuntimeLaunchLease() {
    }

    /**
     * Ids that are not UUIDs fail through ContractChecks.fail. The directory is canonicalized and
     * created if it is missing. The returned file is the "<id>.lease" path that the other methods
     * check names against.
     */
    public final File activate(final File directory, final String launchId) throws IOException {
        if (!isLaunchId(launchId)) {
            ContractChecks.fail("Failed requirement.");
            return null;
        }
        File canonicalDirectory = directory.getCanonicalFile();
        if (!canonicalDirectory.isDirectory() && !canonicalDirectory.mkdirs()) {
            ContractChecks.fail("Unable to create runtime launch directory");
            return null;
        }
        File leaseFile = new File(canonicalDirectory, launchId.concat(".lease"));
        // The lease is written first and current second, so the lease file is already on disk when
        // current starts naming its id.
        writeAtomically(leaseFile, launchId);
        writeAtomically(new File(canonicalDirectory, CURRENT_FILE), launchId);
        return leaseFile;
    }

    /**
     * Any failed requirement or I/O error is caught and turned into false. Example: after
     * activate(dir, A) and then activate(dir, B), current holds B, so isActive(A's lease, A) is
     * false even though A's lease file still reads A.
     */
    public final boolean isActive(final File leaseFile, final String launchId) {
        Object runCatching$iv$iv;
        try {
            if (!isLaunchId(launchId)) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            File canonicalLeaseFile = leaseFile.getCanonicalFile();
            File launchDirectory = canonicalLeaseFile.getParentFile();
            if (launchDirectory == null) {
                throw new IllegalArgumentException("Required value was null.");
            }

            // The lease path must be named for this id, so one id's lease file cannot vouch for
            // another id.
            if (!ObjectEquality.areEqual(canonicalLeaseFile.getName(), launchId.concat(".lease"))) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            runCatching$iv$iv =
                    Boolean.valueOf(
                            ObjectEquality.areEqual(read(canonicalLeaseFile), launchId)
                                    && ObjectEquality.areEqual(read(new File(launchDirectory, CURRENT_FILE)), launchId));
        } catch (Throwable th) {
            runCatching$iv$iv = new FailedResult(th);
        }
        return (Boolean) (runCatching$iv$iv instanceof FailedResult ? Boolean.FALSE : runCatching$iv$iv);
    }

    /**
     * Null or non-UUID arguments return at once. Otherwise each file is deleted only if it still
     * holds this id, and every error is swallowed.
     */
    public final void invalidate(final File leaseFile, final String launchId) {
        if (leaseFile == null || launchId == null || !isLaunchId(launchId)) {
            return;
        }

        try {
            File canonicalLeaseFile = leaseFile.getCanonicalFile();
            if (ObjectEquality.areEqual(canonicalLeaseFile.getName(), launchId.concat(".lease"))
                    && ObjectEquality.areEqual(read(canonicalLeaseFile), launchId)) {
                Files.deleteIfExists(canonicalLeaseFile.toPath());
            }
            // acceptedFile fails when the lease name does not match the id; the catch absorbs
            // that, so the accepted marker is left alone in that case.
            File acceptedFile = acceptedFile(canonicalLeaseFile, launchId);
            if (ObjectEquality.areEqual(read(acceptedFile), launchId)) {
                Files.deleteIfExists(acceptedFile.toPath());
            }
        } catch (Throwable th) {
            // Cleanup is best effort; failures are ignored.
        }
    }

    /**
     * Returns true only after the marker is written and the lease removed, and false if the lease
     * was not active or a step failed. After success isActive is false and isAccepted is true,
     * while current still names the id.
     */
    public final boolean accept(final File leaseFile, final String launchId) {
        Object runCatching$iv$iv;
        try {
            if (!isActive(leaseFile, launchId)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            File canonicalLeaseFile = leaseFile.getCanonicalFile();
            // The marker is written before the lease is deleted, so a failure between the two
            // steps never leaves neither file present.
            writeAtomically(acceptedFile(canonicalLeaseFile, launchId), launchId);
            Files.deleteIfExists(canonicalLeaseFile.toPath());
            runCatching$iv$iv = Boolean.TRUE;
        } catch (Throwable th) {
            runCatching$iv$iv = new FailedResult(th);
        }
        return (Boolean) (runCatching$iv$iv instanceof FailedResult ? Boolean.FALSE : runCatching$iv$iv);
    }

    /**
     * Only the accepted marker is read. The lease file itself need not exist, because its path
     * serves only to find the directory and to check the name.
     */
    public final boolean isAccepted(final File leaseFile, final String launchId) {
        Object runCatching$iv$iv;
        try {
            if (!isLaunchId(launchId)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            File canonicalLeaseFile = leaseFile.getCanonicalFile();
            runCatching$iv$iv = ObjectEquality.areEqual(read(acceptedFile(canonicalLeaseFile, launchId)), launchId);
        } catch (Throwable th) {
            runCatching$iv$iv = new FailedResult(th);
        }
        return (Boolean) (runCatching$iv$iv instanceof FailedResult ? Boolean.FALSE : runCatching$iv$iv);
    }

    /**
     * Derives "<id>.accepted" in the lease file's directory. It fails through ContractChecks.fail
     * when the lease name does not match the id or the path has no parent.
     */
    private final File acceptedFile(final File leaseFile, final String launchId) {
        if (!ObjectEquality.areEqual(leaseFile.getName(), launchId + ".lease")) {
            ContractChecks.fail("Failed requirement.");
            return null;
        }
        File directory = leaseFile.getParentFile();
        if (directory == null) {
            ContractChecks.fail("Required value was null.");
            return null;
        }
        return new File(directory, launchId + ACCEPTED_SUFFIX);
    }

    /**
     * Returns the stored id, or null when the file is missing, is not a regular file, falls
     * outside 1 to 256 bytes, has the wrong header, holds a non-UUID id or has trailing bytes.
     */
    private final String read(final File target) {
        Object runCatching$iv$iv;
        try {
            if (!target.isFile()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            long length = target.length();
            // writeUTF stores a two-byte length and then the text. The 20-character header
            // therefore takes 22 bytes and a 36-character UUID takes 38, 60 bytes in all, well
            // under the 257-byte cap.
            if (length < 1L || length >= 257L) {
                throw new IllegalArgumentException("Failed requirement.");
            }

            // On a read error the stream is closed with that error kept as the primary one, then
            // the error is rethrown to the outer catch, which yields null.
            DataInputStream input = new DataInputStream(new FileInputStream(target));
            String launchId;
            try {
                if (!ObjectEquality.areEqual(input.readUTF(), MAGIC)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                launchId = input.readUTF();
                if (!isLaunchId(launchId)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // The file must hold nothing after the launch id.
                if (input.read() != -1) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
            } catch (Throwable readThrowable) {
                CloseHelper.closeFinally(input, readThrowable);
                throw readThrowable;
            }
            input.close();
            runCatching$iv$iv = launchId;
        } catch (Throwable th) {
            runCatching$iv$iv = new FailedResult(th);
        }
        return (String) (runCatching$iv$iv instanceof FailedResult ? null : runCatching$iv$iv);
    }

    /**
     * Writes the header and id to a temporary file in the target's own directory, syncs it to
     * disk, then moves it over the target, so readers see either the old content or the complete
     * new content.
     */
    private final void writeAtomically(final File target, final String launchId) throws IOException {
        File directory = target.getCanonicalFile().getParentFile();
        if (directory == null) {
            ContractChecks.fail("Required value was null.");
            return;
        }
        // A random UUID in the temporary name keeps concurrent writers to one target apart.
        // Placing the file in the same directory keeps the move on a single filesystem.
        File temporaryFile =
                new File(
                        directory,
                        "." + target.getName() + "." + UUID.randomUUID() + ".tmp");
        try {
            FileOutputStream fileOutput = new FileOutputStream(temporaryFile);
            try {
                DataOutputStream output = new DataOutputStream(fileOutput);
                try {
                    output.writeUTF(MAGIC);
                    output.writeUTF(launchId);
                    output.flush();
                    // Syncing the descriptor before the move makes the content durable before it
                    // becomes visible under the target name.
                    fileOutput.getFD().sync();
                } catch (Throwable th) {
                    CloseHelper.closeFinally(output, th);
                    throw th;
                }
                output.close();
            } catch (Throwable th2) {
                CloseHelper.closeFinally(fileOutput, th2);
                throw th2;
            }
            fileOutput.close();
            Object runCatching$iv$iv;
            try {
                // An atomic replacing move is tried first, and any exception is captured instead
                // of thrown.
                runCatching$iv$iv = Files.move(temporaryFile.toPath(), target.toPath(), FileApiCompat.atomicMove(), FileApiCompat.replaceExisting());
            } catch (Throwable th3) {
                runCatching$iv$iv = new FailedResult(th3);
            }
            // Retry as a plain replacing move when the atomic move failed.
            FileApiCompat.asPath(ResultChecks.exceptionOrNull(runCatching$iv$iv) != null
                    ? Files.move(temporaryFile.toPath(), target.toPath(), FileApiCompat.replaceExisting())
                    : runCatching$iv$iv);
        } finally {
            // After a successful move the temporary file is gone, so this only removes leftovers
            // from a failed write or move. An exception from the fallback move still propagates
            // after this cleanup.
            Files.deleteIfExists(temporaryFile.toPath());
        }
    }

    /**
     * A value counts as a launch id when UUID.fromString accepts it. Null or malformed input
     * yields false, because every Throwable is caught.
     */
    private final boolean isLaunchId(final String value) {
        Object runCatching$iv$iv;
        try {
            runCatching$iv$iv = UUID.fromString(value);
        } catch (Throwable th) {
            runCatching$iv$iv = new FailedResult(th);
        }
        return !(runCatching$iv$iv instanceof FailedResult);
    }
}
