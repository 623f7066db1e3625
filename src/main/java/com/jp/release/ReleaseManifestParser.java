/*
 * Parses and validates a signed release manifest envelope. Any failed check logs a warning and
 * returns null. The checks run in order: the byte-size limits, then parsing the bytes as JSON,
 * then exact key sets for the envelope and its signed object, then each signed field. After that
 * come each artifact entry, unique artifact names and paths, and finally the signature entries. On
 * success it returns a ParsedReleaseSet that holds the signed fields, the signatures, payload
 * bytes rebuilt from the "signed" object, and a copy of the raw manifest bytes.
 */
package com.jp.release;

import com.jp.bootstrap.internal.Assertions;
import com.jp.bootstrap.internal.CapacityUtils;
import com.jp.bootstrap.internal.CollectionSizes;
import com.jp.bootstrap.internal.CollectionUtils;
import com.jp.bootstrap.internal.ErrorLogger;
import com.jp.bootstrap.internal.JsonArray;
import com.jp.bootstrap.internal.JsonObject;
import com.jp.bootstrap.internal.LogFactory;
import com.jp.bootstrap.internal.ObjectUtils;
import com.jp.bootstrap.internal.StringNormalizer;
import com.jp.bootstrap.internal.StringUtil;

import kotlin.text.Regex;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.time.Instant;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class ReleaseManifestParser {
    public static final ReleaseManifestParser INSTANCE = new ReleaseManifestParser();
    private static final Regex sha256Pattern = new Regex("[0-9a-f]{64}");
    /**
     * Kotlin's Regex.matches must match the whole input, so an ID is 1 to 128 letters, digits,
     * dots, underscores or hyphens.
     */
    private static final Regex idPattern = new Regex("[A-Za-z0-9._-]{1,128}");

    private ReleaseManifestParser() {
    }

    public static ParsedReleaseSet parse(byte[] manifestBytes) throws UnsupportedEncodingException {
        // Two bytes is the size of the smallest object "{}", and 1048576 bytes (1 MiB) is the
        // upper limit.
        if (manifestBytes.length < 2 || manifestBytes.length > 1048576) {
            ErrorLogger.warn("Release envelope size is invalid");
            return null;
        }
        // Result discarded; constructed only for its side effects on the raw bytes.
        new LogFactory(manifestBytes);
        JsonObject envelope = new JsonObject(new String(manifestBytes, StandardCharsets.UTF_8));
        // The key sets must match exactly, so either a missing key or an extra key rejects the
        // envelope.
        if (!ObjectUtils.setsEqual(envelope.members.keySet(), Assertions.setOf("signed", "signatures"))) {
            ErrorLogger.warn("Release envelope fields are invalid");
            return null;
        }
        JsonObject signed = envelope.getObject("signed");
        Set<String> signedFields = Assertions.setOf("_type", "releaseSetId", "version", "expires", "minHostApi", "artifacts");
        if (!ObjectUtils.setsEqual(signed.members.keySet(), signedFields)) {
            // runtimeProtocol is the only optional field
            Set<String> fieldsWithProtocol = new LinkedHashSet<>(CapacityUtils.mapCapacity(signedFields.size() + 1));
            fieldsWithProtocol.addAll(signedFields);
            fieldsWithProtocol.add("runtimeProtocol");
            if (!ObjectUtils.setsEqual(signed.members.keySet(), fieldsWithProtocol)) {
                ErrorLogger.warn("Signed release fields are invalid");
                return null;
            }
        }
        if (!signed.getString("_type").equals("jp-release-set-v1")) {
            ErrorLogger.warn("Unsupported release type");
            return null;
        }
        String releaseSetId = signed.getString("releaseSetId");
        if (!idPattern.matches(releaseSetId)) {
            ErrorLogger.warn("Invalid releaseSetId");
            return null;
        }
        long version = signed.getLong("version");
        if (version <= 0) {
            ErrorLogger.warn("Release version must be positive");
            return null;
        }
        int minHostApi = signed.getInt("minHostApi");
        if (minHostApi <= 0) {
            ErrorLogger.warn("minHostApi must be positive");
            return null;
        }
        // Because runtimeProtocol may be absent, the call passes 1 as its default; a supplied
        // value must still be positive.
        int runtimeProtocol = signed.getIntOrDefault(1, "runtimeProtocol");
        if (runtimeProtocol <= 0) {
            ErrorLogger.warn("runtimeProtocol must be positive");
            return null;
        }
        // Instant.parse expects an ISO-8601 instant such as "2030-01-01T00:00:00Z" and throws
        // DateTimeParseException on malformed text rather than returning null.
        Instant expires = Instant.parse(signed.getString("expires"));
        List<ReleaseArtifact> artifacts = parseArtifacts(signed.getArray("artifacts"));
        // A null result means parseArtifacts has already logged the reason.
        if (artifacts == null) {
            return null;
        }
        if (artifacts.isEmpty()) {
            ErrorLogger.warn("Release must contain artifacts");
            return null;
        }
        List<String> names = new ArrayList<>(CollectionSizes.sizeOrDefault(artifacts));
        for (ReleaseArtifact artifact : artifacts) {
            names.add(artifact.getName());
        }
        // Duplicates shrink the set, so names [a, b, a] give a set of 2 against a list of 3, and
        // the manifest is rejected.
        if (CollectionUtils.toSet(names).size() != artifacts.size()) {
            ErrorLogger.warn("Artifact names must be unique");
            return null;
        }
        List<String> paths = new ArrayList<>(CollectionSizes.sizeOrDefault(artifacts));
        for (ReleaseArtifact artifact : artifacts) {
            paths.add(artifact.getRelativePath());
        }
        // Paths are compared as exact strings.
        if (CollectionUtils.toSet(paths).size() != artifacts.size()) {
            ErrorLogger.warn("Artifact paths must be unique");
            return null;
        }
        JsonArray signatureArray = envelope.getArray("signatures");
        List<ReleaseSignature> signatures = new ArrayList<>();
        // An empty signatures array passes this loop and yields an empty list.
        for (int index = 0; index < signatureArray.elements.size(); index++) {
            JsonObject item = signatureArray.getObject(index);
            if (!ObjectUtils.setsEqual(item.members.keySet(), Assertions.setOf("keyid", "sig"))) {
                ErrorLogger.warn("Signature fields are invalid");
                return null;
            }
            signatures.add(new ReleaseSignature(item.getString("keyid"), item.getString("sig")));
        }
        // The "signed" object is serialized to UTF-8, passed through LogFactory, and its output
        // StringBuilder is encoded again as the payload bytes returned with the set.
        byte[] signedPayloadBytes = ((StringBuilder) new LogFactory(signed.toString().getBytes(StandardCharsets.UTF_8)).output).toString().getBytes(StandardCharsets.UTF_8);
        // Arrays.copyOf keeps the stored raw bytes separate from the caller's array.
        return new ParsedReleaseSet(new SignedReleaseSet(releaseSetId, version, expires, minHostApi, runtimeProtocol, artifacts), signatures, signedPayloadBytes, Arrays.copyOf(manifestBytes, manifestBytes.length));
    }

    /**
     * Returns null at the first invalid entry, after logging it. An empty array gives an empty
     * list, which the caller then rejects.
     */
    private static List<ReleaseArtifact> parseArtifacts(JsonArray array) {
        List<ReleaseArtifact> artifacts = new ArrayList<>();
        for (int index = 0; index < array.elements.size(); index++) {
            JsonObject item = array.getObject(index);
            if (!ObjectUtils.setsEqual(item.members.keySet(), Assertions.setOf("name", "path", "length", "sha256"))) {
                ErrorLogger.warn("Artifact fields are invalid");
                return null;
            }
            String name = item.getString("name");
            String path = item.getString("path");
            long length = item.getLong("length");
            String hash = item.getString("sha256");
            if (!idPattern.matches(name)) {
                ErrorLogger.warn("Invalid artifact name");
                return null;
            }
            if (!INSTANCE.isSafeRelativePath(path)) {
                ErrorLogger.warn("Unsafe artifact path");
                return null;
            }
            // Backslashes are normalized before comparing, so the manifest's own file name can't
            // be listed as an artifact.
            if (StringNormalizer.replaceChar(path, '\\', '/').equals("release-set.json")) {
                ErrorLogger.warn("Artifact uses reserved manifest path");
                return null;
            }
            if (length < 0) {
                ErrorLogger.warn("Artifact length must not be negative");
                return null;
            }
            // Only exactly 64 lowercase hex digits pass, so uppercase digests are rejected.
            if (!sha256Pattern.matches(hash)) {
                ErrorLogger.warn("Invalid artifact SHA-256");
                return null;
            }
            artifacts.add(new ReleaseArtifact(name, path, length, hash));
        }
        return artifacts;
    }

    private boolean isSafeRelativePath(String path) {
        // An empty path, or a path containing either separator, fails at once. So only a single
        // name passes, such as "app.jar", while "lib/app.jar" fails.
        if (path.length() == 0 || StringUtil.containsChar(path, '/') || StringUtil.containsChar(path, '\\')) {
            return false;
        }
        List<String> parts = StringUtil.splitAny(StringNormalizer.replaceChar(path, '\\', '/'), new char[]{'/'});
        for (String part : parts) {
            // After the separator check the split yields a single part, so this rejects the names
            // "." and "..".
            if (part.length() == 0 || part.equals(".") || part.equals("..")) {
                return false;
            }
        }
        return true;
    }
}
