/*
 * Stand-in for the release build of the project's servers: makes a web bundle archive from a folder
 * (index.html and the rest, with the bundle-manifest.json it lists) and a release set that names
 * the artifacts and is signed with EC keys (SHA256withECDSA over the RFC 8785 form of "signed").
 * The stand-in update server serves what it makes; tests use it to make releases of their own.
 */
package com.jp.stubs;

import org.erdtman.jcs.JsonCanonicalizer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ReleaseSetBuilder {
    private final String releaseSetId;
    private final long version;
    private String expires = "2099-01-01T00:00:00Z";
    private int minHostApi = 1;
    private final Map<String, byte[]> artifacts = new LinkedHashMap<>();
    private final Map<String, String> artifactNames = new LinkedHashMap<>();
    private final Map<String, PrivateKey> keys = new LinkedHashMap<>();

    public ReleaseSetBuilder(String releaseSetId, long version) {
        this.releaseSetId = releaseSetId;
        this.version = version;
    }

    public ReleaseSetBuilder expires(String instant) {
        expires = instant;
        return this;
    }

    public ReleaseSetBuilder minHostApi(int api) {
        minHostApi = api;
        return this;
    }

    public ReleaseSetBuilder artifact(String name, String path, byte[] bytes) {
        artifactNames.put(path, name);
        artifacts.put(path, bytes);
        return this;
    }

    public ReleaseSetBuilder signer(String keyId, PrivateKey key) {
        keys.put(keyId, key);
        return this;
    }

    public Map<String, byte[]> artifacts() {
        return artifacts;
    }

    /** The release-set.json envelope. */
    public byte[] build() throws IOException, GeneralSecurityException {
        try {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, byte[]> artifact : artifacts.entrySet()) {
                list.put(new JSONObject()
                        .put("name", artifactNames.get(artifact.getKey()))
                        .put("path", artifact.getKey())
                        .put("length", artifact.getValue().length)
                        .put("sha256", sha256(artifact.getValue())));
            }
            JSONObject signed = new JSONObject()
                    .put("_type", "jp-release-set-v1")
                    .put("releaseSetId", releaseSetId)
                    .put("version", version)
                    .put("expires", expires)
                    .put("minHostApi", minHostApi)
                    .put("artifacts", list);
            byte[] canonical = new JsonCanonicalizer(signed.toString()).getEncodedUTF8();
            JSONArray signatures = new JSONArray();
            for (Map.Entry<String, PrivateKey> key : keys.entrySet()) {
                Signature signature = Signature.getInstance("SHA256withECDSA");
                signature.initSign(key.getValue());
                signature.update(canonical);
                signatures.put(new JSONObject()
                        .put("keyid", key.getKey())
                        .put("sig", Base64.getEncoder().encodeToString(signature.sign())));
            }
            return new JSONObject().put("signed", signed).put("signatures", signatures).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    /** A web bundle archive of the files under folder, with its bundle-manifest.json. */
    public static byte[] webBundle(File folder, String bundleVersion) throws IOException, GeneralSecurityException {
        Map<String, byte[]> files = new TreeMap<>();
        collect(folder, "", files);
        try {
            JSONArray listed = new JSONArray();
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                listed.put(new JSONObject()
                        .put("path", file.getKey())
                        .put("length", file.getValue().length)
                        .put("sha256", sha256(file.getValue())));
            }
            JSONObject manifest = new JSONObject()
                    .put("format", 1)
                    .put("bundleVersion", bundleVersion)
                    .put("bridgeProtocol", "2.0")
                    .put("entry", "index.html")
                    .put("files", listed);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("bundle-manifest.json"));
                zip.write(manifest.toString().getBytes(StandardCharsets.UTF_8));
                for (Map.Entry<String, byte[]> file : files.entrySet()) {
                    zip.putNextEntry(new ZipEntry(file.getKey()));
                    zip.write(file.getValue());
                }
            }
            return bytes.toByteArray();
        } catch (org.json.JSONException e) {
            throw new IOException(e);
        }
    }

    private static void collect(File folder, String prefix, Map<String, byte[]> files) throws IOException {
        File[] children = folder.listFiles();
        if (children == null) {
            throw new IOException("Not a folder: " + folder);
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, prefix + child.getName() + "/", files);
            } else if (!child.getName().equals("bundle-manifest.json")) {
                files.put(prefix + child.getName(), Files.readAllBytes(child.toPath()));
            }
        }
    }

    /** Writes the web bundle archive of a folder: {@code ReleaseSetBuilder <folder> <bundleVersion> <out.zip>}. */
    public static void main(String[] args) throws IOException, GeneralSecurityException {
        Files.write(new File(args[2]).toPath(), webBundle(new File(args[0]), args[1]));
    }

    public static KeyPair newKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    public static String sha256(byte[] bytes) throws GeneralSecurityException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
