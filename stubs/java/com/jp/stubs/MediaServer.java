/*
 * Stand-in for the media servers the app streams and downloads from (the http(s) URLs the page
 * sends: HLS playlists with TS segments, AES-128 encrypted HLS, progressive MP4). It listens on
 * 127.0.0.1 only, on the port of the setting jp.media.port (0 or unset: a free port), and serves
 * media made here when it starts: one AAC audio track (silent frames; no codec decodes them in a
 * test, the players still parse, time and seek them).
 *
 *   /movie.mp4                 MP4 of 10 s
 *   /long.mp4                  MP4 of 11 min (made on its first request)
 *   /hls/plain/index.m3u8      HLS of 5 TS segments of 2 s
 *   /hls/aes/index.m3u8        the same, AES-128 encrypted (key /hls/aes/key.bin, explicit IV)
 *
 * Any path takes ?rate=<bytes per second> to send slowly, and ignores other query parameters, so a
 * test can give one media several URLs. Byte ranges are served. Run: java com.jp.stubs.MediaServer
 * (startHttps(): the same over https, with the key made for the stand-in API server, ApiServer.KEY_STORE).
 */
package com.jp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Builds every file except the long MP4 in memory when constructed, then serves them through one
 * handler of the JDK's HttpServer (or HttpsServer when a TLS context is given) on the loopback
 * address. serve counts and records each request, picks the body by path, applies at most one byte
 * range and, with the rate query parameter, sends the bytes in chunks of a twentieth of the rate
 * with a 50 ms pause after each. The MP4 and TS bytes are put together by hand from the box,
 * descriptor, section and packetize helpers. The AES playlist names the same explicit IV that the
 * IV array holds.
 */
public final class MediaServer implements Closeable {
    private static final int SAMPLE_RATE = 44_100;
    private static final int FRAME_SAMPLES = 1024;
    private static final int FRAME_BYTES = 160;
    private static final int SEGMENTS = 5;
    private static final int SEGMENT_SECONDS = 2;
    private static final byte[] KEY = "jp-media-aes-key".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = new byte[16];

    static {
        IV[15] = 1;
    }

    private final HttpServer server;
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final AtomicInteger requests = new AtomicInteger();
    /** The path and query of each request, in order. */
    public final List<String> requested = new CopyOnWriteArrayList<>();

    private MediaServer(int port, SSLContext tls) throws IOException {
        files.put("/movie.mp4", mp4(SEGMENTS * SEGMENT_SECONDS));
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS
                + "\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n");
        StringBuilder encrypted = new StringBuilder(playlist).append("#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x")
                .append("00000000000000000000000000000001\n");
        for (int i = 0; i < SEGMENTS; i++) {
            String entry = "#EXTINF:" + SEGMENT_SECONDS + ".0,\nseg" + i + ".ts\n";
            playlist.append(entry);
            encrypted.append(entry);
            byte[] segment = tsSegment(i);
            files.put("/hls/plain/seg" + i + ".ts", segment);
            files.put("/hls/aes/seg" + i + ".ts", encrypt(segment));
        }
        files.put("/hls/plain/index.m3u8", playlist.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.US_ASCII));
        files.put("/hls/aes/index.m3u8", encrypted.append("#EXT-X-ENDLIST\n").toString().getBytes(StandardCharsets.US_ASCII));
        files.put("/hls/aes/key.bin", KEY.clone());
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (tls == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
        }
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "jp-media-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts on the port of jp.media.port, or a free one. */
    public static MediaServer start() throws IOException {
        return new MediaServer(Integer.getInteger("jp.media.port", 0), null);
    }

    /** The same over https on a free port, with the stand-in API server's key for 127.0.0.1. */
    public static MediaServer startHttps() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(ApiServer.KEY_STORE)) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        return new MediaServer(0, tls);
    }

    public static void main(String[] args) throws IOException {
        MediaServer media = start();
        System.out.println("media server on " + media.url(""));
        for (String path : media.files.keySet()) {
            System.out.println("  " + media.url(path));
        }
    }

    /** http(s)://127.0.0.1:port followed by the path. */
    public String url(String path) {
        return (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public int size(String path) {
        return files.get(path).length;
    }

    public int requestCount() {
        return requests.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private byte[] longMovie;

    private synchronized byte[] longMovie() {
        if (longMovie == null) longMovie = mp4(11 * 60);
        return longMovie;
    }

    private void serve(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        requested.add(exchange.getRequestURI().toString());
        try (HttpExchange done = exchange) {
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = "/long.mp4".equals(exchange.getRequestURI().getPath()) ? longMovie() : files.get(exchange.getRequestURI().getPath());
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                    : path.endsWith(".ts") ? "video/mp2t" : path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            int start = 0;
            int end = body.length - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                // A suffix range such as bytes=-500, which asks for the last 500 bytes in HTTP,
                // leaves bounds[0] empty here, so parseInt throws instead of serving them. A list
                // of ranges separated by commas is not split either, unlike an HTTP server, which
                // serves these forms.
                String[] bounds = range.substring(6).split("-", 2);
                start = Integer.parseInt(bounds[0]);
                if (bounds.length > 1 && !bounds[1].isEmpty()) {
                    end = Math.min(end, Integer.parseInt(bounds[1]));
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
            }
            int length = Math.max(0, end - start + 1);
            // Any Range header gets 206 here. One that does not start with bytes= is answered with
            // the whole file and no Content-Range, and a start past the end is answered with no
            // bytes. An HTTP server answers these with 200 and 416.
            exchange.sendResponseHeaders(range != null ? 206 : 200, "HEAD".equals(exchange.getRequestMethod()) ? -1 : length);
            int rate = query != null && query.matches("(.*&)?rate=\\d+(&.*)?") ? Integer.parseInt(query.replaceAll("(.*&)?rate=(\\d+).*", "$2")) : 0;
            OutputStream out = exchange.getResponseBody();
            int chunk = rate > 0 ? Math.max(1, rate / 20) : length;
            for (int offset = start; offset <= end; offset += chunk) {
                out.write(body, offset, Math.min(chunk, end + 1 - offset));
                out.flush();
                if (rate > 0) {
                    sleep(50);
                }
            }
        }
    }

    private static void sleep(long millis) throws IOException {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    // MP4: one AAC-LC stereo track, every sample FRAME_BYTES long, all in one chunk after moov.

    private static byte[] mp4(int seconds) {
        int frames = seconds * SAMPLE_RATE / FRAME_SAMPLES;
        byte[] esds = box("esds", concat(int32(0), descriptor(3, concat(int16(1), new byte[]{0},
                descriptor(4, concat(new byte[]{0x40, 0x15, 0, 0x20, 0}, int32(128_000), int32(128_000),
                        descriptor(5, new byte[]{0x12, 0x10}))),
                descriptor(6, new byte[]{2})))));
        byte[] mp4a = box("mp4a", concat(new byte[6], int16(1), new byte[8], int16(2), int16(16), int32(0),
                int32(SAMPLE_RATE << 16), esds));
        long durationMs = (long) frames * FRAME_SAMPLES * 1000 / SAMPLE_RATE;
        byte[] ftyp = box("ftyp", concat(ascii("isom"), int32(0x200), ascii("isomiso2mp41")));
        byte[] moov = null;
        for (int pass = 0; pass < 2; pass++) {
            int dataOffset = ftyp.length + (moov == null ? 0 : moov.length) + 8;
            byte[] stbl = box("stbl", concat(
                    box("stsd", concat(int32(0), int32(1), mp4a)),
                    box("stts", concat(int32(0), int32(1), int32(frames), int32(FRAME_SAMPLES))),
                    box("stsc", concat(int32(0), int32(1), int32(1), int32(frames), int32(1))),
                    box("stsz", concat(int32(0), int32(FRAME_BYTES), int32(frames))),
                    box("stco", concat(int32(0), int32(1), int32(dataOffset)))));
            byte[] minf = box("minf", concat(box("smhd", new byte[8]),
                    box("dinf", box("dref", concat(int32(0), int32(1), box("url ", int32(1))))), stbl));
            byte[] mdia = box("mdia", concat(
                    box("mdhd", concat(int32(0), int32(0), int32(0), int32(SAMPLE_RATE), int32(frames * FRAME_SAMPLES), int16(0x55C4), int16(0))),
                    box("hdlr", concat(int32(0), int32(0), ascii("soun"), new byte[12], ascii("SoundHandler"), new byte[1])),
                    minf));
            byte[] tkhd = box("tkhd", concat(int32(3), int32(0), int32(0), int32(1), int32(0), int32((int) durationMs),
                    new byte[8], int16(0), int16(0), int16(0x0100), int16(0), matrix(), int32(0), int32(0)));
            byte[] mvhd = box("mvhd", concat(int32(0), int32(0), int32(0), int32(1000), int32((int) durationMs),
                    int32(0x00010000), int16(0x0100), new byte[10], matrix(), new byte[24], int32(2)));
            moov = box("moov", concat(mvhd, box("trak", concat(tkhd, mdia))));
        }
        return concat(ftyp, moov, box("mdat", new byte[frames * FRAME_BYTES]));
    }

    private static byte[] matrix() {
        return concat(int32(0x00010000), int32(0), int32(0), int32(0), int32(0x00010000), int32(0), int32(0), int32(0), int32(0x40000000));
    }

    private static byte[] descriptor(int tag, byte[] body) {
        return concat(new byte[]{(byte) tag, (byte) body.length}, body);
    }

    private static byte[] box(String type, byte[] body) {
        return concat(int32(body.length + 8), ascii(type), body);
    }

    // TS: PAT, PMT (one ADTS AAC stream on PID 0x101), then one PES per ADTS frame with its PTS.

    private static byte[] tsSegment(int index) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] continuity = new int[0x2000];
        packetize(out, continuity, 0, section(0x00, concat(int16(1), new byte[]{(byte) 0xC1, 0, 0}, int16(1), int16(0xE000 | 0x1000))));
        packetize(out, continuity, 0x1000, section(0x02, concat(int16(1), new byte[]{(byte) 0xC1, 0, 0}, int16(0xE101), int16(0xF000),
                new byte[]{0x0F}, int16(0xE101), int16(0xF000))));
        int frames = SEGMENT_SECONDS * SAMPLE_RATE / FRAME_SAMPLES;
        long firstFrame = (long) index * frames;
        for (int i = 0; i < frames; i++) {
            long pts = 90_000L * (firstFrame + i) * FRAME_SAMPLES / SAMPLE_RATE + 90_000L;
            int frameLength = 7 + FRAME_BYTES;
            byte[] adts = concat(new byte[]{(byte) 0xFF, (byte) 0xF1, (byte) 0x50, (byte) (0x80 | (frameLength >> 11)),
                    (byte) (frameLength >> 3), (byte) (((frameLength & 7) << 5) | 0x1F), (byte) 0xFC}, new byte[FRAME_BYTES]);
            byte[] header = new byte[]{(byte) 0x80, (byte) 0x80, 5,
                    (byte) (0x21 | ((pts >> 29) & 0x0E)), (byte) (pts >> 22), (byte) (0x01 | ((pts >> 14) & 0xFE)),
                    (byte) (pts >> 7), (byte) (0x01 | ((pts << 1) & 0xFE))};
            packetize(out, continuity, 0x101, concat(new byte[]{0, 0, 1, (byte) 0xC0}, int16(header.length + adts.length), header, adts));
        }
        return out.toByteArray();
    }

    /** A PSI section with its table id, syntax header and CRC; the payload starts with a pointer field. */
    private static byte[] section(int tableId, byte[] body) {
        byte[] head = concat(new byte[]{(byte) tableId}, int16(0xB000 | (body.length + 4)), body);
        return concat(new byte[]{0}, head, int32(crc32(head)));
    }

    private static void packetize(ByteArrayOutputStream out, int[] continuity, int pid, byte[] payload) {
        for (int offset = 0; offset < payload.length; offset += 184) {
            int count = Math.min(184, payload.length - offset);
            byte[] packet = new byte[188];
            packet[0] = 0x47;
            packet[1] = (byte) ((offset == 0 ? 0x40 : 0) | (pid >> 8));
            packet[2] = (byte) pid;
            int stuffing = 184 - count;
            packet[3] = (byte) ((stuffing > 0 ? 0x30 : 0x10) | (continuity[pid]++ & 0x0F));
            int at = 4;
            if (stuffing > 0) {
                packet[at++] = (byte) (stuffing - 1);
                if (stuffing > 1) {
                    packet[at++] = 0;
                    for (int i = 2; i < stuffing; i++) {
                        packet[at++] = (byte) 0xFF;
                    }
                }
            }
            System.arraycopy(payload, offset, packet, at, count);
            out.write(packet, 0, 188);
        }
    }

    /** The MPEG-2 CRC-32 (polynomial 0x04C11DB7, no reflection). */
    private static int crc32(byte[] data) {
        int crc = 0xFFFFFFFF;
        for (byte value : data) {
            crc ^= (value & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }

    private static byte[] encrypt(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
            return cipher.doFinal(data);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] int32(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    private static byte[] int16(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    private static byte[] ascii(String value) {
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
