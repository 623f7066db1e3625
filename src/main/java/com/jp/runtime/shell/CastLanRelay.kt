/*
 * Serves published local video files and proxied remote streams to Cast receivers over plain HTTP
 * on the Wi-Fi address. open() binds the socket, builds the relay and calls start(), which takes
 * the awake locks and launches the accept thread. Each accepted socket goes to a worker pool,
 * where handle() reads the header and routes /r/ paths to the proxy and token paths to serve().
 * publish() and publishRemote() return URLs pointing back at this host and port. close() clears
 * the shared open flag, closes every socket and drops all tokens.
 */
package com.jp.runtime.shell

import android.content.Context
import android.net.wifi.WifiManager
import android.os.PowerManager
import com.jp.bootstrap.internal.ljqaabm
import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

// LAN HTTP listener for Cast receivers.
// Published local files are served as /c/{token}.mp4; requests under /r/ are handed
// to CastRemoteProxy.
class CastLanRelay(
    private val host: String,
    private val server: ServerSocket,
    private val awake: RelayAwake? = null,
    openConnection: (String) -> HttpURLConnection = { url -> URL(url).openConnection() as HttpURLConnection },
) : AutoCloseable {
    // Device wiring interface implemented by systemAwake().
    // The system implementation holds PowerManager.PARTIAL_WAKE_LOCK and WifiManager.WIFI_MODE_FULL_HIGH_PERF.
    interface RelayAwake {
        fun acquire()
        fun release()
    }

    // Shared stop flag: the accept loop checks it, publishRemote() refuses while it is false, and
    // close() uses compareAndSet on it so only the first call tears down.
    private val open = AtomicBoolean(true)
    // Maps each 16-hex-character token from publish() to its file; handle() resolves paths here
    // and close() empties it.
    private val files = ConcurrentHashMap<String, File>()
    private val random = SecureRandom()
    // Sockets accepted and not yet finished, kept so close() can close them and unblock workers
    // stuck in reads or writes.
    private val clients: ConcurrentHashMap.KeySetView<Socket, Boolean> = ConcurrentHashMap.newKeySet()
    private val remote = CastRemoteProxy("http://$host:${server.localPort}", openConnection)
    // At most four requests are handled at once, and later clients wait in the pool's queue.
    private val workers = Executors.newFixedThreadPool(4) { runnable ->
        Thread(runnable, "jp-cast-lan").apply { isDaemon = true }
    }
    private val acceptThread = Thread({ acceptLoop() }, "jp-cast-lan-accept").apply {
        isDaemon = true
    }

    private fun acceptLoop() {
        while (open.get()) {
            // accept() throws once close() has closed the server socket, which ends the loop here.
            val client = runCatching { server.accept() }.getOrNull() ?: break
            clients += client
            // close() may have run between accept() and registration; the socket is closed here so
            // nothing outlives the cleared client set.
            if (!open.get()) {
                client.close()
                clients -= client
                break
            }
            // After close() has shut the pool down, execute() rejects the task and the failure
            // branch closes the socket instead.
            runCatching {
                workers.execute {
                    runCatching { handle(client) }
                    clients -= client
                    runCatching { client.close() }
                }
            }
                .onFailure {
                    clients -= client
                    runCatching { client.close() }
                }
        }
    }

    private fun handle(socket: Socket) {
        // use closes the socket on every exit path, and the 20-second read timeout makes a stalled
        // client throw, which the worker's runCatching absorbs.
        socket.use { sock ->
            sock.soTimeout = 20_000
            // A header that ends early or overflows the buffer gets no response; the socket is
            // just closed.
            val raw = readHeader(sock) ?: return@use
            val request = parseCastHttpRequest(raw)
                ?: return writeStatus(sock.getOutputStream(), 400, "Bad Request", emptyList())
            // Proxy paths are checked before token lookup, so /r/ requests never reach the file
            // map.
            if (request.path.startsWith("/r/")) {
                remote.serve(request, sock.getOutputStream())
                return@use
            }
            val token = TOKEN_PATH.matchEntire(request.path)
                ?.groupValues?.get(1)
            val file = token?.let(files::get)
            // Unknown tokens and files deleted since publishing both get 404.
            if (file == null || !file.isFile) {
                writeStatus(
                    sock.getOutputStream(),
                    404,
                    "Not Found",
                    emptyList(),
                )
                return@use
            }
            serve(sock.getOutputStream(), file, request)
        }
    }

    // Reads byte by byte up to the blank line that ends the header, at most 8192 bytes.
    private fun readHeader(socket: Socket): String? {
        val input = socket.getInputStream()
        val buffer = ByteArray(8192)
        var filled = 0
        // Reading one byte at a time leaves nothing past the blank line consumed from the stream.
        while (filled < buffer.size) {
            val read = input.read(buffer, filled, 1)
            if (read < 0) return null
            filled += read
            if (filled >= 4 &&
                buffer[filled - 4] == '\r'.code.toByte() &&
                buffer[filled - 3] == '\n'.code.toByte() &&
                buffer[filled - 2] == '\r'.code.toByte() &&
                buffer[filled - 1] == '\n'.code.toByte()
            ) return String(buffer, 0, filled, ljqaabm.nlzxuzt)
        }
        return null
    }

    private fun serve(output: OutputStream, file: File, request: CastHttpRequest) {
        val total = file.length()
        // A missing or empty file has length 0, so it is reported as not found rather than sent as
        // an empty 200.
        if (total <= 0) {
            writeStatus(output, 404, "Not Found", emptyList())
            return
        }
        val requestRange = request.range
        // Any non-blank Range header gives 206 with Content-Range; without one the whole file is
        // sent, e.g. total 1000 becomes range 0..999 with status 200.
        val bounded = requestRange?.isNotBlank() == true
        val range = if (!requestRange.isNullOrBlank()) parseCastByteRange(requestRange, total) else CastByteRange(0, total - 1)
        if (range == null) {
            writeStatus(
                output,
                416,
                "Range Not Satisfiable",
                listOf(
                    "Content-Range" to "bytes */$total",
                    "Content-Length" to "0",
                    "Connection" to "close",
                ),
            )
            return
        }
        val status = if (bounded) 206 else 200
        val reason = if (bounded) "Partial Content" else "OK"
        val headers = buildList {
            add("Content-Type" to "video/mp4")
            add("Content-Length" to range.length.toString())
            add("Accept-Ranges" to "bytes")
            if (bounded) {
                add("Content-Range" to "bytes ${range.start}-${range.endInclusive}/$total")
            }
            add("transferMode.dlna.org" to "Streaming")
            add("contentFeatures.dlna.org" to DLNA_FEATURES)
            add("Server" to "Linux/3.0 UPnP/1.0 JpCast/1.0")
            add("Connection" to "close")
        }
        writeStatus(output, status, reason, headers)
        // HEAD gets the same headers, Content-Length included, but no body.
        if (request.method == "HEAD") return
        RandomAccessFile(file, "r").use { input ->
            input.seek(range.start)
            val buffer = ByteArray(16384)
            var remaining = range.length
            // Copies chunks of at most 16384 bytes capped by what remains, e.g. a 20000-byte range
            // reads 16384 then 3616; a file that shrank since the headers stops the loop at end of
            // file.
            while (remaining > 0) {
                val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                if (read < 0) break
                output.write(buffer, 0, read)
                remaining -= read
            }
        }
        output.flush()
    }

    private fun writeStatus(
        output: OutputStream,
        status: Int,
        reason: String,
        headers: List<Pair<String, String>>,
    ) {
        // Ends with the blank line that closes the header block; serve() writes any body after
        // this returns.
        val response = buildString {
            append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n")
            headers.forEach { (name, value) ->
                append(name).append(": ").append(value).append("\r\n")
            }
            append("\r\n")
        }
        output.write(response.toByteArray(ljqaabm.bnqkps))
        output.flush()
    }

    override fun close() {
        if (!open.compareAndSet(true, false)) return
        // Closing the server socket first ends acceptLoop; closing client sockets then unblocks
        // workers, and shutdownNow interrupts whatever is still queued or running.
        runCatching { server.close() }
        remote.close()
        clients.forEach { runCatching { it.close() } }
        clients.clear()
        workers.shutdownNow()
        files.clear()
        // Released last, so the locks cover the relay until every socket is closed.
        awake?.release()
    }

    fun isOpen(): Boolean = open.get()

    fun publish(file: File): String {
        // Eight random bytes become 16 lowercase hex characters, exactly the shape TOKEN_PATH
        // accepts.
        val id = buildString(16) {
            val bytes = ByteArray(8)
            random.nextBytes(bytes)
            bytes.forEach { append("%02x".format(it)) }
        }
        files[id] = file
        return "http://$host:${server.localPort}/c/$id.mp4"
    }

    fun publishRemote(
        resolvedUrl: String,
        label: String?,
        headers: Map<String, String> = emptyMap(),
    ): String? {
        // After close() no remote URL is issued.
        if (!open.get()) return null
        return remote.publish(resolvedUrl, label, headers)
    }

    fun start() {
        // The locks are held from here until close().
        awake?.acquire()
        // Locks are taken before the accept thread starts, so they cover every client; a Thread
        // starts only once, so start() must be called a single time.
        acceptThread.start()
    }

    companion object {
        private const val DLNA_FEATURES =
            "DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000"

        fun open(context: Context): CastLanRelay? {
            // Returns null when there is no Wi-Fi IPv4 address or the socket cannot be bound to a
            // system-chosen port.
            val local = CastLocalNetwork.wifiIpv4(context) ?: return null
            val host = local.hostAddress ?: return null
            val server = runCatching {
                ServerSocket().apply {
                    reuseAddress = true
                    bind(java.net.InetSocketAddress(local, 0), 16)
                }
            }.getOrNull() ?: return null
            return CastLanRelay(host, server, systemAwake(context)).also(CastLanRelay::start)
        }

        // System wiring of RelayAwake: a CPU wake lock and a high-performance Wi-Fi lock,
        // acquired in start() and released in close().
        // Any failure yields no RelayAwake instead of a crash; if only the Wi-Fi lock fails,
        // the wake lock is still used.
        private fun systemAwake(context: Context): RelayAwake? = runCatching {
            val app = context.applicationContext
            val power = app.getSystemService(Context.POWER_SERVICE) as PowerManager
            val cpu = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "jp:cast-lan").apply {
                // Not reference counted, so a single release() frees the lock however many times
                // acquire() ran.
                setReferenceCounted(false)
            }
            val wifi = runCatching {
                @Suppress("DEPRECATION")
                (app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                    .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "jp:cast-lan-wifi")
                    .apply { setReferenceCounted(false) }
            }.getOrNull()
            object : RelayAwake {
                override fun acquire() {
                    runCatching { if (!cpu.isHeld) cpu.acquire() }
                    if (wifi != null) runCatching { if (!wifi.isHeld) wifi.acquire() }
                }

                override fun release() {
                    if (wifi != null) runCatching { if (wifi.isHeld) wifi.release() }
                    runCatching { if (cpu.isHeld) cpu.release() }
                }
            }
        }.getOrNull()

        /**
         * Matches only /c/, 16 lowercase hex characters and .mp4; any other path gets 404.
         */
        private val TOKEN_PATH = Regex("^/c/([0-9a-f]{16})\\.mp4$")
    }
}
