/*
 * Stand-in for the runtime release update server that the host's RuntimeUpdate asks for the newest
 * release set. It serves one release set, built and signed on start (ReleaseSetBuilder) from the files
 * it is given, on 127.0.0.1 only: GET /release-set.json gives the signed envelope, GET /<path> each
 * artifact the set names (web-bundle.zip); anything else is 404. Each request is logged.
 */
package com.jp.stubs;

import com.sun.net.httpserver.HttpServer;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public final class UpdateServer implements AutoCloseable {
    /** The test key: its public half is the trusted key "jp-test-1" of src/main/assets/jp-release-settings.json. */
    public static final String KEY_ID = "jp-test-1";
    public static final File KEY_FILE = new File("stubs/release-test-key.pem");

    /** What is served, by path. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public volatile Consumer<String> log = path -> System.out.println("update server: GET /" + path);
    private final HttpServer server;

    public UpdateServer(int port, ReleaseSetBuilder release) throws IOException, GeneralSecurityException {
        files.putAll(release.artifacts());
        files.put("release-set.json", release.build());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            log.accept(path);
            byte[] body = "GET".equals(exchange.getRequestMethod()) ? files.get(path) : null;
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** A release set of the web bundle made from folder, signed with the test key. */
    public static ReleaseSetBuilder release(File folder, String releaseSetId, long version)
            throws IOException, GeneralSecurityException {
        return new ReleaseSetBuilder(releaseSetId, version)
                .artifact("web-bundle", "web-bundle.zip", ReleaseSetBuilder.webBundle(folder, releaseSetId))
                .signer(KEY_ID, testKey());
    }

    public static PrivateKey testKey() throws IOException, GeneralSecurityException {
        String pem = new String(Files.readAllBytes(KEY_FILE.toPath()), StandardCharsets.US_ASCII)
                .replaceAll("-----[A-Z ]+-----|\\s", "");
        return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(pem)));
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * {@code UpdateServer <settings.json> <web bundle folder> <releaseSetId> <version> [expires]}: the port is
     * the one of the settings' update_url.
     */
    public static void main(String[] args) throws Exception {
        JSONObject settings = new JSONObject(new String(Files.readAllBytes(new File(args[0]).toPath()), StandardCharsets.UTF_8));
        int port = URI.create(settings.getString("update_url")).getPort();
        ReleaseSetBuilder release = release(new File(args[1]), args[2], Long.parseLong(args[3]));
        if (args.length > 4) {
            release.expires(args[4]);
        }
        UpdateServer server = new UpdateServer(port, release);
        System.out.println("update server: " + server.url() + " serves " + args[2] + " version " + args[3]);
    }
}
