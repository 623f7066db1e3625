/*
 * Stand-in for the app's API server that RuntimeEncryptedApiClient and the page's API proxy talk to.
 * HTTPS on 127.0.0.1 only, with the key made for the run (src/build/stub-tls.sh), one request per
 * connection. It enrols devices (POST /api/v1/runtime/devices:enroll) and speaks the client's
 * protocol for real: it checks the device credential, the timestamp window (401 crypto_required
 * outside it), the signature and replayed nonces, decrypts encrypted bodies, and answers signed
 * requests encrypted (or plain, when encryptResponses is off). GET /api/v1/status answers with the
 * server's Date. Every other path is answered from the data folder the run gives it:
 * <data>/<path>.json is the body of a 200 (the query is ignored), <data>/<path>.headers adds
 * "Name: value" lines; a path without a file is 404. Requests are kept in requests, bodies decrypted.
 */
package com.jp.stubs;

import android.content.Context;

import com.jp.bootstrap.internal.EndpointState;
import com.jp.bootstrap.internal.EndpointUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ApiServer implements AutoCloseable {
    /** The server's key for 127.0.0.1, made for the run by src/build/stub-tls.sh. */
    public static final File KEY_STORE = new File("target/stub-tls/server.p12");
    private static final String ENCRYPTED = "application/vnd.jp.encrypted+json";
    private static final long TIMESTAMP_WINDOW_SECONDS = 300;

    /** One request as the server saw it; body is the decrypted JSON text of an encrypted body. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final String body;
        public final int status;

        Request(String method, String path, Map<String, String> headers, String body, int status) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
            this.status = status;
        }

        @Override
        public String toString() {
            return method + " " + path + " -> " + status;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    /** Seconds the server's clock runs ahead of this machine's. */
    public volatile long clockSkewSeconds;
    public volatile boolean encryptResponses = true;
    private final File data;
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    private final Set<String> nonces = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final ServerSocket socket;
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "api-server");
        thread.setDaemon(true);
        return thread;
    });

    /** Listens on 127.0.0.1 at port (0: a free one) and answers from the folder data. */
    public ApiServer(int port, File data) throws IOException, GeneralSecurityException {
        this.data = data;
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(KEY_STORE)) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        socket = tls.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
        workers.execute(this::accept);
    }

    public String origin() {
        return "https://127.0.0.1:" + socket.getLocalPort();
    }

    /** Points the host's API endpoint of this process at the server, as the runtime settings would. */
    public void pointEndpoint(Context context) {
        EndpointState state = EndpointUtils.getEndpointState(context);
        synchronized (state.lock) {
            state.servers = Collections.singletonList(URI.create(origin()));
            state.cachedUri = null;
            state.expiresAt = 0L;
        }
    }

    /** Forgets every enrolled device, so their next signed request gets 401 invalid device credential. */
    public void forgetDevices() {
        devices.clear();
    }

    @Override
    public void close() throws IOException {
        socket.close();
        workers.shutdownNow();
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket connection = socket.accept();
                workers.execute(() -> serve(connection));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket connection) {
        try (Socket client = connection) {
            InputStream input = client.getInputStream();
            String[] requestLine = line(input).split(" ");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String header = line(input); !header.isEmpty(); header = line(input)) {
                int colon = header.indexOf(':');
                headers.merge(header.substring(0, colon).trim(), header.substring(colon + 1).trim(), (a, b) -> a + ", " + b);
            }
            byte[] body = input.readNBytes(Integer.parseInt(headers.getOrDefault("Content-Length", "0")));
            answer(client.getOutputStream(), requestLine[0], requestLine[1], headers, body);
        } catch (Exception e) {
            System.out.println("api server: " + e);
        }
    }

    private void answer(OutputStream output, String method, String target, Map<String, String> headers, byte[] body)
            throws Exception {
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        String deviceId = headers.get("X-Device-ID");
        String text = new String(body, StandardCharsets.UTF_8);
        if (path.equals("/api/v1/status")) {
            respond(output, method, target, headers, text, 200, "{\"status\":\"ok\"}", Collections.emptyMap());
            return;
        }
        if (path.equals("/api/v1/runtime/devices:enroll") && method.equals("POST")) {
            JSONObject enrolment = new JSONObject(text);
            String credential = enrolment.optString("credential");
            if (deviceId == null || deviceId.isEmpty() || credential.length() < 32) {
                respond(output, method, target, headers, text, 400, problem(400, "invalid_enrollment"), Collections.emptyMap());
                return;
            }
            devices.put(deviceId, credential);
            respond(output, method, target, headers, text, 201, new JSONObject().put("device_id", deviceId).toString(), Collections.emptyMap());
            return;
        }
        if (!headers.containsKey("X-JP-Crypto-Version")) {
            answerFromData(output, method, target, headers, text, path, null);
            return;
        }
        String credential = deviceId == null ? null : devices.get(deviceId);
        if (credential == null || !("Bearer " + credential).equals(headers.get("X-JP-Runtime-Authorization"))) {
            respond(output, method, target, headers, text, 401,
                    "{\"code\":\"unauthorized\",\"detail\":\"invalid device credential\"}", Collections.emptyMap());
            return;
        }
        long timestamp = Long.parseLong(headers.getOrDefault("X-JP-Timestamp", "0"));
        if (Math.abs(timestamp - now().toEpochSecond()) > TIMESTAMP_WINDOW_SECONDS) {
            respond(output, method, target, headers, text, 401, "{\"code\":\"crypto_required\"}", Collections.emptyMap());
            return;
        }
        String nonce = headers.getOrDefault("X-JP-Nonce", "");
        byte[][] keys = keys(deviceId, credential);
        String signed = method + "\n" + target + "\n" + timestamp + "\n" + nonce + "\n" + hex(sha256(body));
        if (!MessageDigest.isEqual(encode(hmac(keys[0], signed.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.US_ASCII),
                headers.getOrDefault("X-JP-Signature", "").getBytes(StandardCharsets.US_ASCII))) {
            respond(output, method, target, headers, text, 401, "{\"code\":\"invalid_signature\"}", Collections.emptyMap());
            return;
        }
        if (!nonces.add(deviceId + "/" + nonce)) {
            respond(output, method, target, headers, text, 401, "{\"code\":\"replayed_request\"}", Collections.emptyMap());
            return;
        }
        if (body.length > 0) {
            JSONObject envelope = new JSONObject(text);
            String aad = "jp-api-request-v1\n" + method + "\n" + target + "\n" + timestamp + "\n" + nonce + "\n" + deviceId;
            if (!headers.getOrDefault("Content-Type", "").startsWith(ENCRYPTED) || envelope.optInt("v") != 1
                    || !envelope.optString("alg").equals("A256GCM") || envelope.optLong("ts") != timestamp) {
                respond(output, method, target, headers, text, 400, problem(400, "invalid_envelope"), Collections.emptyMap());
                return;
            }
            text = new String(gcm(Cipher.DECRYPT_MODE, keys[1], decode(nonce), decode(envelope.getString("data")), aad),
                    StandardCharsets.UTF_8);
        }
        answerFromData(output, method, target, headers, text, path, encryptResponses ? new Seal(keys[2], method, target, timestamp, nonce, deviceId) : null);
    }

    /** What an answer is encrypted with: the response key and the signed request it answers. */
    private static final class Seal {
        final byte[] key;
        final String aadPrefix;
        final String aadSuffix;

        Seal(byte[] key, String method, String target, long timestamp, String nonce, String deviceId) {
            this.key = key;
            this.aadPrefix = "jp-api-response-v1\n" + method + "\n" + target + "\n";
            this.aadSuffix = "\n" + timestamp + "\n" + nonce + "\n" + deviceId;
        }
    }

    private void answerFromData(OutputStream output, String method, String target, Map<String, String> headers,
            String text, String path, Seal seal) throws Exception {
        File file = new File(data, path.substring(1) + ".json");
        if (path.contains("..") || !file.isFile()) {
            respond(output, method, target, headers, text, 404, problem(404, "not_found"), Collections.emptyMap());
            return;
        }
        Map<String, String> extra = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        File headerFile = new File(data, path.substring(1) + ".headers");
        if (headerFile.isFile()) {
            for (String line : Files.readAllLines(headerFile.toPath(), StandardCharsets.UTF_8)) {
                if (line.contains(":")) {
                    extra.put(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
                }
            }
        }
        String answer = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        if (seal != null) {
            byte[] nonce = new byte[12];
            random.nextBytes(nonce);
            String aad = seal.aadPrefix + 200 + seal.aadSuffix;
            answer = new JSONObject().put("v", 1).put("alg", "A256GCM").put("nonce", encode(nonce))
                    .put("data", encode(gcm(Cipher.ENCRYPT_MODE, seal.key, nonce, answer.getBytes(StandardCharsets.UTF_8), aad)))
                    .toString();
            extra.put("Content-Type", ENCRYPTED);
            extra.put("X-JP-Crypto-Version", "1");
        }
        respond(output, method, target, headers, text, 200, answer, extra);
    }

    private void respond(OutputStream output, String method, String target, Map<String, String> requestHeaders,
            String requestBody, int status, String body, Map<String, String> extra) throws IOException {
        requests.add(new Request(method, target, requestHeaders, requestBody, status));
        byte[] bytes = method.equals("HEAD") ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status).append(status < 300 ? " OK" : " Refused").append("\r\n")
                .append("Date: ").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(now())).append("\r\n")
                .append("Connection: close\r\n")
                .append("Content-Length: ").append(bytes.length).append("\r\n");
        if (!extra.containsKey("Content-Type")) {
            head.append("Content-Type: ").append(status < 300 ? "application/json" : "application/problem+json").append("\r\n");
        }
        extra.forEach((name, value) -> head.append(name).append(": ").append(value).append("\r\n"));
        output.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        output.write(bytes);
        output.flush();
    }

    private ZonedDateTime now() {
        return ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(clockSkewSeconds);
    }

    private static String problem(int status, String code) throws Exception {
        return new JSONObject().put("status", status).put("type", "urn:jp:problem:" + code).put("code", code).toString();
    }

    private static String line(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int c = input.read(); c != '\n'; c = input.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                bytes.write(c);
            }
        }
        return bytes.toString(StandardCharsets.ISO_8859_1);
    }

    /** The request-signing, request-body and response-body keys of a device (HKDF-SHA256, one block each). */
    private static byte[][] keys(String deviceId, String credential) throws GeneralSecurityException {
        byte[] salt = sha256(("jp-api-v1\u0000" + deviceId).getBytes(StandardCharsets.UTF_8));
        byte[] prk = hmac(salt, credential.getBytes(StandardCharsets.UTF_8));
        String[] labels = {"jp-api-request-auth-v1", "jp-api-request-body-v1", "jp-api-response-body-v1"};
        byte[][] keys = new byte[3][];
        for (int i = 0; i < 3; i++) {
            byte[] label = labels[i].getBytes(StandardCharsets.UTF_8);
            byte[] info = Arrays.copyOf(label, label.length + 1);
            info[label.length] = 1;
            keys[i] = hmac(prk, info);
        }
        return keys;
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    private static byte[] sha256(byte[] data) throws GeneralSecurityException {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    private static byte[] gcm(int mode, byte[] key, byte[] nonce, byte[] input, String aad) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(input);
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format(Locale.ROOT, "%02x", b));
        }
        return text.toString();
    }

    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] decode(String text) {
        return Base64.getUrlDecoder().decode(text);
    }

    /**
     * {@code ApiServer <runtime settings.json> <data folder>}: listens at the port of the settings' first
     * server (src/main/assets/jp-runtime-settings.json) until stopped.
     */
    public static void main(String[] args) throws Exception {
        JSONObject settings = new JSONObject(new String(Files.readAllBytes(new File(args[0]).toPath()), StandardCharsets.UTF_8));
        int port = URI.create(settings.getString("servers").trim().split("[\\s,]+")[0]).getPort();
        ApiServer server = new ApiServer(port, new File(args[1]));
        System.out.println("api server: " + server.origin() + " answers from " + args[1]);
        Thread.currentThread().join();
    }
}
