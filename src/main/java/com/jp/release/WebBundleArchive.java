/*
 * Checks a ZIP-packaged Web bundle against its embedded JSON manifest and unpacks it into a
 * directory that is then marked read-only. Verification streams every entry once, hashing and
 * size-checking it, then parses bundle-manifest.json and requires the manifest's file list to
 * match the archive's non-manifest files exactly. Extraction first verifies, then either keeps an
 * existing target whose files on disk hash to the manifest, or extracts into a sibling staging
 * directory, re-verifies it there, clears write permission and moves it into place. Shared state
 * is limited to constants and the INSTANCE singleton; each call builds its own maps and digests.
 */
package com.jp.release;

import com.jp.bootstrap.internal.PathUtils;
import com.jp.bootstrap.internal.SequenceIterable;
import com.jp.bootstrap.internal.CollectionUtils;
import com.jp.bootstrap.internal.Sequences;
import com.jp.bootstrap.internal.IterableUtils;
import com.jp.bootstrap.internal.EnumerationSequence;
import com.jp.bootstrap.internal.Assertions;
import com.jp.bootstrap.internal.ActionEvent;
import com.jp.bootstrap.internal.LimitedSequence;
import com.jp.bootstrap.internal.PlayerCommandFactory;
import com.jp.bootstrap.internal.ObjectUtils;
import com.jp.bootstrap.internal.FilePathComponents;
import com.jp.bootstrap.internal.Failure;
import com.jp.bootstrap.internal.ResultUtils;
import com.jp.bootstrap.internal.JsonArray;
import com.jp.bootstrap.internal.StringUtil;
import com.jp.bootstrap.internal.FileTreeWalkIterator;
import com.jp.bootstrap.internal.JsonObject;
import com.jp.bootstrap.internal.Files2;
import com.jp.bootstrap.internal.EndpointUtils;
import com.jp.bootstrap.internal.FileFilterIterator;
import com.jp.bootstrap.internal.FileFilterWalk;
import com.jp.bootstrap.internal.ErrorLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kotlin.Unit;
import kotlin.collections.IntIterator;
import kotlin.io.FileTreeWalk;
import kotlin.io.FileWalkDirection;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Regex;

/// Validates Web bundle ZIP archives and extracts them into read-only directories.
public final class WebBundleArchive {
    /**
     * Single shared instance; the constructor is private, and sha256 and verifyDirectory reach
     * helpers through it.
     */
    public static final WebBundleArchive INSTANCE = new WebBundleArchive();
    public static final String ARTIFACT_NAME = "web-bundle";
    public static final String DEFAULT_PATH = "web-bundle.zip";

    /**
     * Archive path of the manifest; it is kept out of every file inventory and compared
     * separately.
     */
    private static final String MANIFEST_PATH = "bundle-manifest.json";
    private static final int MAX_FILES = 4_096;
    private static final int MAX_DEPTH = 32;
    /**
     * Per-file cap of 64 MiB, applied both to bytes actually read from the archive and to lengths
     * declared in the manifest.
     */
    private static final long MAX_FILE_BYTES = 64L * 1024L * 1024L;
    /**
     * Cap on the sum of uncompressed bytes across all entries of one archive (256 MiB).
     */
    private static final long MAX_TOTAL_BYTES = 256L * 1024L * 1024L;
    /**
     * Largest accepted ratio of uncompressed to compressed size per entry, checked with integer
     * division.
     */
    private static final long MAX_COMPRESSION_RATIO = 1_000L;
    private static final long MAX_ARCHIVE_BYTES = 128L * 1024L * 1024L;
    private static final long MAX_MANIFEST_BYTES = 1024L * 1024L;

    /**
     * Bundle versions must be 1 to 128 characters drawn only from ASCII letters, digits, dot,
     * underscore and hyphen.
     */
    private static final Regex identifierPattern =
        new Regex("[A-Za-z0-9._-]{1,128}");
    /**
     * Exactly 64 lowercase hex characters, the form toHex produces for a SHA-256 digest, so
     * manifest and computed digests compare as equal strings.
     */
    private static final Regex digestPattern =
        new Regex("[0-9a-f]{64}");

    private WebBundleArchive() {
    }

    /**
     * True only when the path exists and is a regular file; the content is not inspected.
     */
    public static boolean isArchiveFile(File file) {
        return isRegularFile(file);
    }

    /// Verifies the manifest, exact inventory, unique paths, and file metadata.
    public final WebBundleMetadata verify(File archive) throws IOException, NoSuchAlgorithmException {
        // A null target makes inspectArchive read, hash and check every entry without writing
        // anything to disk.
        File archive1 = archive;
        return inspectArchive(archive1, (File)null);
    }

    /// Extracts a verified bundle, reuses a valid target, or replaces invalid content through a staging directory.
    public final WebBundleMetadata extractReadOnly(File archive, File target) throws IOException, NoSuchAlgorithmException {
        File archive1 = archive;
        File target1 = target;
        // The archive is fully validated before the target is touched, so a bad archive leaves an
        // existing cache in place.
        WebBundleMetadata metadata = this.verify(archive1);
        // An existing directory is reused as is when every file in it matches the manifest's
        // lengths and digests; any Throwable from the check is recorded as a Failure and leads to
        // re-extraction.
        if (target1.isDirectory()) {
            Object reusable;
            try {
                this.verifyDirectory(target1, metadata);
                reusable = Unit.INSTANCE;
            } catch (Throwable e) {
                reusable = new Failure(e);
            }
            if (!(reusable instanceof Failure)) {
                return metadata;
            }
        }

        // Whatever is at the target (an invalid directory or a plain file) is made writable first,
        // because earlier extractions clear write permission and deletion would otherwise fail.
        if (target1.exists()) {
            this.makeWritableRecursively(target1);
            if (!Files2.deleteRecursively(target1)) {
                ErrorLogger.fail("Unable to remove invalid Web bundle cache");
                return null;
            }
        }

        // The canonical parent is used so the staging directory sits next to the real target,
        // keeping the final move a rename within one directory.
        File parent = target1.getCanonicalFile().getParentFile();
        if (parent != null) {
            if (!parent.isDirectory() && !parent.mkdirs()) {
                ErrorLogger.fail("Unable to create Web bundle parent");
                return null;
            } else {
                // Hidden, uniquely named sibling, for example ".web-bundle.<uuid>.extracting"; the
                // random UUID stops concurrent extractions from sharing a staging directory.
                File staging = new File(parent, "." + target1.getName() + "." + UUID.randomUUID() + ".extracting");
                if (!staging.mkdir()) {
                    ErrorLogger.fail("Unable to create Web bundle staging directory");
                    return null;
                } else {
                    WebBundleMetadata extracted;
                    try {
                        // The archive is read a second time here, now writing each entry into
                        // staging while re-checking every limit.
                        extracted = this.inspectArchive(archive1, staging);
                        // Rechecks the written files against the manifest before anything becomes
                        // visible at the target path.
                        this.verifyDirectory(staging, extracted);

                        // Clears write permission for all users on every file and directory,
                        // walking children before their parent.
                        FileTreeWalkIterator files = new FileTreeWalkIterator(new FileTreeWalk(staging, FileWalkDirection.BOTTOM_UP));
                        while (files.hasNext()) {
                            ((File) files.next()).setWritable(false, false);
                        }

                        Object move;
                        try {
                            // The atomic move publishes the complete, read-only tree at once, so
                            // readers never see a half-extracted target.
                            move = Files.move(staging.toPath(), target1.toPath(), StandardCopyOption.ATOMIC_MOVE);
                        } catch (Throwable e) {
                            move = new Failure(e);
                        }
                        // Retry without the extra move options when the first move fails.
                        if (ResultUtils.exceptionOrNull(move) != null) {
                            Files.move(staging.toPath(), target1.toPath());
                        }
                    } finally {
                        // After a successful move the staging path no longer exists, so cleanup
                        // only runs when an earlier step threw.
                        if (staging.exists()) {
                            this.makeWritableRecursively(staging);
                            Files2.deleteRecursively(staging);
                        }
                    }

                    return extracted;
                }
            }
        } else {
            ErrorLogger.fail("Web bundle target must have a parent");
            return null;
        }
    }

    /**
     * Streams every entry, optionally writing it under targetOrNull, and returns metadata only
     * when the manifest lists exactly the archive's files with matching lengths and digests.
     * Accepted archive sizes run from 1 byte to 128 MiB inclusive; an empty file or a missing
     * archive ends in the size failure below.
     */
    private final WebBundleMetadata inspectArchive(File archive, File targetOrNull) throws IOException, NoSuchAlgorithmException {
        if (archive.isFile()) {
            long size = archive.length();
            if (1L <= size && size < MAX_ARCHIVE_BYTES + 1) {
                // Insertion-ordered map of every non-manifest file seen, keyed by its normalized
                // path.
                Map<String, WebBundleFile> filesByPath = new LinkedHashMap<>();
                ZipFile zip = new ZipFile(archive);
                byte[] manifest = null;

                try {
                    Enumeration entries = zip.entries();
                    // The limit is one past the accepted maximum, so a list of 8193 entries
                    // signals that the archive has more than 8192.
                    List entryList = Sequences.toList(new SequenceIterable(new LimitedSequence(8193, new EnumerationSequence(entries))));
                    if (entryList.size() > 8192)
                        throw new IllegalArgumentException("Web bundle entry count is invalid");

                    Iterator iterator = entryList.iterator();
                    long totalLength = 0L;
                    while (iterator.hasNext()) {
                        ZipEntry entry = (ZipEntry) iterator.next();
                        // Every entry name, directories included, passes the same path rules
                        // before it is used.
                        String path = this.validatePath(entry);
                        // Directory entries add nothing to the inventory; when extracting they
                        // only create the matching folder.
                        if (entry.isDirectory()) {
                            if (targetOrNull != null)
                                Files2.resolve(targetOrNull, path).mkdirs();
                            continue;
                        }

                        // A repeated path is rejected whether it is an ordinary file already in
                        // the map or a second copy of the manifest.
                        if (filesByPath.containsKey(path) || ObjectUtils.areEqual(path, MANIFEST_PATH) && manifest != null)
                            throw new IllegalArgumentException("Duplicate Web bundle path: " + path);

                        // Resolves the destination canonically and refuses any path that would
                        // land outside the staging directory.
                        File destination = targetOrNull != null ? this.safeTarget(targetOrNull, path) : null;
                        if (destination != null) {
                            File destinationParent = destination.getParentFile();
                            if (destinationParent != null)
                                destinationParent.mkdirs();
                        }

                        // Each entry gets a fresh SHA-256 digest; only the manifest entry also
                        // buffers its bytes in memory.
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        ByteArrayOutputStream manifestBytes = ObjectUtils.areEqual(path, MANIFEST_PATH) ? new ByteArrayOutputStream() : null;
                        long extractedLength = 0L;
                        InputStream input = zip.getInputStream(entry);

                        try {
                            FileOutputStream output = destination != null ? new FileOutputStream(destination) : null;

                            try {
                                byte[] buffer = new byte[8192];

                                while (true) {
                                    int length = input.read(buffer);
                                    if (length < 0)
                                        break;

                                    // Limits are enforced on bytes actually read, not on the sizes
                                    // the ZIP headers declare, so understated headers cannot
                                    // bypass them.
                                    extractedLength += (long) length;
                                    totalLength += (long) length;
                                    if (extractedLength > MAX_FILE_BYTES || totalLength > MAX_TOTAL_BYTES)
                                        throw new IllegalArgumentException("Web bundle uncompressed size exceeds policy");

                                    digest.update(buffer, 0, length);
                                    if (output != null)
                                        output.write(buffer, 0, length);

                                    if (manifestBytes != null)
                                        manifestBytes.write(buffer, 0, length);
                                }

                                if (output != null) {
                                    // Forces the written bytes to the storage device before the
                                    // directory is later verified and moved into place.
                                    FileDescriptor descriptor = output.getFD();
                                    if (descriptor != null)
                                        descriptor.sync();
                                }
                            } catch (Throwable e) {
                                ObjectUtils.closeFinally(output, e);
                                throw e;
                            }

                            ObjectUtils.closeFinally(output, null);
                        } catch (Throwable e) {
                            ObjectUtils.closeFinally(input, e);
                            throw e;
                        }

                        input.close();
                        // A size of -1 means the header did not declare one; otherwise the
                        // declared and actual sizes must agree exactly.
                        if (entry.getSize() >= 0L && entry.getSize() != extractedLength)
                            throw new IllegalArgumentException("Web bundle entry size mismatch: " + path);

                        // Ratio check: 1,500,000 bytes from 1,000 compressed gives 1500, above
                        // 1000, so the entry is rejected; 1,000,000 from 1,000 gives exactly 1000
                        // and passes.
                        if (entry.getCompressedSize() > 0L) {
                            long compressedSize = entry.getCompressedSize();
                            if (compressedSize < 1L)
                                compressedSize = 1L;

                            if (extractedLength / compressedSize > MAX_COMPRESSION_RATIO)
                                throw new IllegalArgumentException("Web bundle compression ratio exceeds policy: " + path);
                        }

                        WebBundleFile file = new WebBundleFile(path, extractedLength, this.toHex(digest.digest()));
                        // The manifest is checked against its 1 MiB limit and kept for parsing
                        // instead of entering the inventory, which matches parseFiles refusing to
                        // list it.
                        if (ObjectUtils.areEqual(path, MANIFEST_PATH)) {
                            if (extractedLength > MAX_MANIFEST_BYTES)
                                throw new IllegalArgumentException("Web bundle manifest is too large");

                            if (manifestBytes == null)
                                throw new IllegalArgumentException("Required value was null.");

                            manifest = manifestBytes.toByteArray();
                        } else {
                            filesByPath.put(path, file);
                        }
                    }
                } catch (Throwable e) {
                    ObjectUtils.closeFinally(zip, e);
                    throw e;
                }

                // The ZIP is closed before parsing so the manifest step holds no file handle open.
                zip.close();
                if (manifest != null) {
                    WebBundleMetadata metadata = this.parseManifest(manifest);
                    Iterable files = metadata.getFiles();
                    int capacity = EndpointUtils.mapCapacity(IterableUtils.collectionSizeOrDefault(files));
                    // Re-keys the manifest's list by path, with a capacity of at least 16, so it
                    // can be compared map-to-map with the archive inventory.
                    Map<String, WebBundleFile> manifestFiles = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
                    for (Object item : files) {
                        manifestFiles.put(((WebBundleFile) item).getPath(), (WebBundleFile) item);
                    }

                    // Map equality needs the same set of paths and an equal record per path, so
                    // extra files, missing files and wrong lengths or digests all fail here.
                    if (manifestFiles.equals(filesByPath)) {
                        WebBundleFile entryFile = filesByPath.get(metadata.getEntry());
                        if (entryFile != null) {
                            long entryLength = entryFile.getLength();
                            // The entry file (always index.html after parseManifest) must hold
                            // between 1 byte and 64 MiB.
                            if (1L <= entryLength && entryLength < MAX_FILE_BYTES + 1)
                                return metadata;

                            ErrorLogger.fail("Web bundle entry file is empty");
                            return null;
                        } else {
                            ErrorLogger.fail("Web bundle entry file is missing");
                            return null;
                        }
                    } else {
                        ErrorLogger.fail("Web bundle inventory does not match archive");
                        return null;
                    }
                } else {
                    ErrorLogger.fail("Web bundle manifest is missing");
                    return null;
                }
            }
        }

        ErrorLogger.fail("Web bundle archive size is invalid");
        return null;
    }

    /**
     * Hashes each item the filtered walk yields under directory and requires the result, minus the
     * manifest, to equal the manifest's list. Used both for reusing a cached target and for
     * checking a freshly filled staging directory.
     */
    private final void verifyDirectory(File directory, WebBundleMetadata metadata) throws IOException, NoSuchAlgorithmException {
        Iterable files = metadata.getFiles();
        int capacity = EndpointUtils.mapCapacity(IterableUtils.collectionSizeOrDefault(files));
        Map<String, WebBundleFile> expectedFiles = new LinkedHashMap<>(capacity < 16 ? 16 : capacity);
        for (Object item : files) {
            expectedFiles.put(((WebBundleFile) item).getPath(), (WebBundleFile) item);
        }

        Map<String, WebBundleFile> actualFiles = new LinkedHashMap<>();
        FileFilterIterator iterator = new FileFilterIterator(new FileFilterWalk(new FileTreeWalk(directory, FileWalkDirection.TOP_DOWN), true, new PlayerCommandFactory(14)));
        while (iterator.hasNext()) {
            File file = (File) iterator.next();
            // A symbolic link anywhere in the tree fails the check, so hashing never follows a
            // link outside the directory.
            if (Files.isSymbolicLink(file.toPath())) {
                ErrorLogger.fail("Web bundle cache contains a symbolic link");
                return;
            }

            // Both paths are normalized and split into root plus segments so the relative path can
            // be built segment by segment.
            FilePathComponents fileComponents = Files2.toComponents(EndpointUtils.normalize(file));
            List components = fileComponents.segments;
            FilePathComponents baseFileComponents = Files2.toComponents(EndpointUtils.normalize(directory));
            List baseComponents = baseFileComponents.segments;

            // Path of file relative to directory; stays null when the roots differ or the base contains "..".
            String relative = null;
            relativize: {
                if (fileComponents.root.equals(baseFileComponents.root)) {
                    int baseCount = baseComponents.size();
                    int count = components.size();
                    int min = Math.min(count, baseCount);

                    // Counts the leading segments the file and the base share.
                    int same;
                    for (same = 0; same < min && ObjectUtils.areEqual(components.get(same), baseComponents.get(same)); ++same) {
                    }

                    StringBuilder result = new StringBuilder();
                    // Adds one ".." for each base segment beyond the shared prefix; a base segment
                    // that is itself ".." leaves relative null. For a file inside the base this
                    // loop does not run.
                    int i = baseCount - 1;
                    if (same <= i) {
                        while (true) {
                            if (ObjectUtils.areEqual(((File) baseComponents.get(i)).getName(), "..")) {
                                break relativize;
                            }

                            result.append("..");
                            if (i != same)
                                result.append(File.separatorChar);

                            if (i == same)
                                break;

                            i--;
                        }
                    }

                    // Appends the file's remaining segments. Example: base /a/b and file
                    // /a/b/c/d.txt share 2 segments, no ".." is added, and the tail gives c/d.txt.
                    if (same < count) {
                        if (same < baseCount)
                            result.append(File.separatorChar);

                        List tail = CollectionUtils.drop(components, same);
                        String separator = File.separator;
                        CollectionUtils.joinTo(tail, result, separator, "", "", "...", null);
                    }

                    relative = result.toString();
                }
            }

            if (relative != null) {
                File relativeFile = new File(relative);
                char separatorChar = File.separatorChar;
                String relativePath = relativeFile.getPath();
                // Keys use '/' on every platform so they match the forward-slash paths stored in
                // the manifest.
                if (separatorChar != '/') {
                    relativePath = PathUtils.replaceWithSlash(relativePath, separatorChar);
                }

                long length = file.length();
                // The file is re-read and hashed, so altered content is caught even when its
                // length is unchanged.
                String sha256 = INSTANCE.sha256(file);
                actualFiles.put(relativePath, new WebBundleFile(relativePath, length, sha256));
            } else {
                ActionEvent.throwIllegalArgument("this and base files have different roots: ", file, " and ", directory, 46);
                return;
            }
        }

        // The manifest is excluded because it never appears in the manifest's own file list; its
        // presence is checked separately below.
        Map<String, WebBundleFile> actualFilesWithoutManifest = new LinkedHashMap<>();
        for (Map.Entry<String, WebBundleFile> entry : actualFiles.entrySet()) {
            if (!ObjectUtils.areEqual(entry.getKey(), MANIFEST_PATH)) {
                actualFilesWithoutManifest.put(entry.getKey(), entry.getValue());
            }
        }

        if (!actualFilesWithoutManifest.equals(expectedFiles)) {
            ErrorLogger.fail("Extracted Web bundle inventory is invalid");
        } else if (!Files2.resolve(directory, MANIFEST_PATH).isFile()) {
            ErrorLogger.fail("Extracted Web bundle manifest is missing");
        }
    }

    /**
     * Grants write permission to the owner only, walking parents before children, so protected
     * trees can be deleted afterwards.
     */
    private final void makeWritableRecursively(File root) {
        FileTreeWalkIterator files = new FileTreeWalkIterator(new FileTreeWalk(root, FileWalkDirection.TOP_DOWN));

        while (files.hasNext()) {
            ((File) files.next()).setWritable(true, true);
        }
    }

    /**
     * Decodes the manifest as UTF-8 JSON and checks each field in turn: format must be 1,
     * bridgeProtocol must start with "2.", entry must be exactly "index.html", and the list must
     * hold 1 to 4096 files.
     */
    private final WebBundleMetadata parseManifest(byte[] bytes) {
        JsonObject manifest = new JsonObject(new String(bytes, StandardCharsets.UTF_8));
        // All five fields must be present; extra fields are allowed and ignored.
        if (!manifest.map.keySet().containsAll(Assertions.setOf(new String[]{"format", "bundleVersion", "bridgeProtocol", "entry", "files"}))) {
            ErrorLogger.fail("Web bundle manifest fields are incomplete");
            return null;
        } else {
            int format = manifest.getInt("format");
            if (format != 1) {
                ErrorLogger.fail("Unsupported Web bundle format");
                return null;
            } else {
                String bundleVersion = manifest.getString("bundleVersion");
                if (!identifierPattern.matches(bundleVersion)) {
                    ErrorLogger.fail("Invalid Web bundle version");
                    return null;
                } else {
                    String bridgeProtocol = manifest.getString("bridgeProtocol");
                    if (!bridgeProtocol.startsWith("2.")) {
                        ErrorLogger.fail("Unsupported Web bridge protocol");
                        return null;
                    } else {
                        String entry = manifest.getString("entry");
                        if (!entry.equals("index.html")) {
                            ErrorLogger.fail("Unsupported Web bundle entry");
                            return null;
                        } else {
                            List<WebBundleFile> files = this.parseFiles(manifest.getArray("files"));
                            if (!files.isEmpty() && files.size() <= 4096) {
                                ArrayList<String> paths = new ArrayList<>(IterableUtils.collectionSizeOrDefault(files));
                                for (WebBundleFile file : files) {
                                    paths.add(file.getPath());
                                }

                                // Paths must be unique before the list is turned into a map keyed
                                // by path, where a duplicate would overwrite the earlier record
                                // and the comparison would miss it.
                                if (CollectionUtils.toSet(paths).size() != files.size()) {
                                    ErrorLogger.fail("Web bundle file paths must be unique");
                                    return null;
                                } else {
                                    return new WebBundleMetadata(bundleVersion, bridgeProtocol, entry, files);
                                }
                            } else {
                                ErrorLogger.fail("Web bundle file count is invalid");
                                return null;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns each JSON object in the array into a file record, checking each one in array order and
     * keeping that order.
     */
    private final List<WebBundleFile> parseFiles(JsonArray array) {
        IntRange range = RangesKt.until(0, array.values.size());
        ArrayList<WebBundleFile> files = new ArrayList<>(IterableUtils.collectionSizeOrDefault(range));
        IntIterator iterator = range.iterator();

        while (iterator.hasNext()) {
            JsonObject item = array.getObject(iterator.nextInt());
            if (!item.map.keySet().containsAll(Assertions.setOf(new String[]{"path", "length", "sha256"}))) {
                ErrorLogger.fail("Web bundle file fields are incomplete");
                return null;
            }

            // Manifest paths go through the same rules as archive entry names, so both sides
            // normalize the same way.
            String path = this.validatePath(item.getString("path"));
            long length = item.getLong("length");
            String sha256 = item.getString("sha256");
            // A record is accepted only when it is not the manifest itself, its length is 0 to 64
            // MiB, and its digest is 64 lowercase hex characters.
            if (!ObjectUtils.areEqual(path, MANIFEST_PATH) && 0L <= length && length < MAX_FILE_BYTES + 1 && digestPattern.matches(sha256)) {
                files.add(new WebBundleFile(path, length, sha256));
                continue;
            }

            ErrorLogger.fail("Invalid Web bundle file metadata");
            return null;
        }

        return files;
    }

    /**
     * Resolves path under target and follows links, then requires the result to start with the
     * canonical target plus a separator; the separator stops a sibling like /cache2 from matching
     * /cache.
     */
    private final File safeTarget(File target, String path) throws IOException {
        File file = Files2.resolve(target, path).getCanonicalFile();
        if (file.getPath().startsWith(target.getCanonicalPath() + File.separator)) {
            return file;
        } else {
            ErrorLogger.fail("Web bundle path escaped target");
            return null;
        }
    }

    /**
     * Streams the file through SHA-256 in 8 KiB blocks and returns the digest as lowercase hex,
     * closing the stream on both paths.
     */
    private final String sha256(File file) throws IOException, NoSuchAlgorithmException {
        FileInputStream input = new FileInputStream(file);

        String hex;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];

            while (true) {
                int length = input.read(buffer);
                if (length < 0)
                    break;

                digest.update(buffer, 0, length);
            }

            hex = INSTANCE.toHex(digest.digest());
        } catch (Throwable e) {
            ObjectUtils.closeFinally(input, e);
            throw e;
        }

        input.close();
        return hex;
    }

    /**
     * Two lowercase hex characters per byte, so a 32-byte SHA-256 digest becomes 64 characters.
     */
    private final String toHex(byte[] bytes) throws IOException {
        StringBuilder builder = new StringBuilder();

        for (byte b : bytes) {
            builder.append(toHexByte(b));
        }

        return builder.toString();
    }

    private static final CharSequence toHexByte(byte b) {
        // A negative byte prints as its unsigned value, so -1 gives "ff" rather than a sign.
        return String.format("%02x", b);
    }

    private final String validatePath(ZipEntry entry) {
        String name = entry.getName();
        return this.validatePath(name);
    }

    /**
     * Accepts only non-empty relative paths with '/' separators and returns them without a
     * trailing slash, so "assets/app.js/" becomes "assets/app.js".
     */
    private final String validatePath(String path) {
        if (path.length() > 0 && !StringUtil.startsWith(path, '/') && !StringUtil.contains(path, '\\')) {
            String normalized = StringUtil.removeSuffix(path, "/");
            // More than 32 segments is rejected as too deep.
            List segments = StringUtil.split(normalized, new char[]{'/'});
            if (segments.size() > MAX_DEPTH) {
                ErrorLogger.fail("Unsafe Web bundle path");
                return null;
            }

            for (Object item : segments) {
                String segment = (String) item;
                // Empty segments from "a//b" and the "." and ".." segments are rejected, so a path
                // cannot climb out of its root.
                if (segment.length() == 0 || segment.equals(".") || segment.equals("..")) {
                    ErrorLogger.fail("Unsafe Web bundle path");
                    return null;
                }
            }

            for (Object item : segments) {
                String segment = (String) item;
                for (int i = 0; i < segment.length(); i++) {
                    char c = segment.charAt(i);
                    // Each character must be a letter, a digit, dot, underscore or hyphen;
                    // Character.isLetterOrDigit also accepts non-ASCII letters and digits.
                    if (!Character.isLetterOrDigit(c) && !StringUtil.contains("._-", c)) {
                        ErrorLogger.fail("Unsupported Web bundle path");
                        return null;
                    }
                }
            }

            return normalized;
        } else {
            ErrorLogger.fail("Unsafe Web bundle path");
            return null;
        }
    }

    private static final boolean isRegularFile(File file) {
        return file.isFile();
    }
}
