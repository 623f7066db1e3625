/*
 * Serves remote media to cast receivers through a local HTTP endpoint. publish registers an
 * upstream URL under a random 32-hex-digit token and returns a proxy URL. serve maps a request
 * path back to that resource, fetches it upstream and writes a raw HTTP/1.1 response to the given
 * stream. HLS playlists are buffered, and every URI in them is rewritten into a signed child URL
 * under the same token, so segments also stream through serve without being registered. The
 * resources and tokens maps are guarded together by locking resources, and active tracks open
 * upstream connections so close can abort them; after close, register fails and serve answers 404.
 */
package com.jp.runtime.shell

import java.io.BufferedInputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * baseUrl prefixes every returned URL, and openConnection is called once per upstream hop,
 * including each redirect.
 */
internal class CastRemoteProxy(
    private val baseUrl: String,
    private val openConnection: (String) -> HttpURLConnection
) : AutoCloseable {
    /**
     * Data-class equality lets equal publish calls share one token through tokens; credentials
     * keeps the caller's raw url and is passed to castMediaHeaders on every hop.
     */
    data class Resource(val url: String, val mime: String?, val headers: Map<String, String>, val credentials: String)

    /**
     * Access-ordered because the third argument is true: reads move an entry to the end, so
     * iteration starts at the least recently used token. tokens is the reverse index and must
     * change in step with it.
     */
    private val resources = LinkedHashMap<String, Resource>(32, 0.75f, true)
    private val tokens = HashMap<Resource, String>()
    /**
     * Concurrent set because serve threads add and remove connections while close iterates it from
     * another thread.
     */
    private val active = ConcurrentHashMap.newKeySet<HttpURLConnection>()
    private val random = SecureRandom()
    @Volatile private var closed = false
    /**
     * The key is random per instance, so signed child URLs only verify on the proxy that built
     * them.
     */
    private val signingKey = ByteArray(32).apply(random::nextBytes)
        .let { SecretKeySpec(it, "HmacSHA256") }
    /**
     * Each thread keeps its own initialized Mac for sign, so threads never share one instance.
     */
    private val signers = object : ThreadLocal<Mac>() {
        override fun initialValue(): Mac =
            Mac.getInstance("HmacSHA256").apply { init(signingKey) }
    }

    /**
     * Returns null when url is not an absolute http(s) URL with a host and no user info, or when
     * registering after close. A MIME type resolved by CastMediaProfile takes precedence over
     * mimeType.
     */
    fun publish(url: String, mimeType: String?, headers: Map<String, String> = emptyMap()): String? = runCatching {
        val validated = validUri(url).toString()
        register(
            Resource(
                validated,
                CastMediaProfile.resolve(url, mimeType)?.mimeType ?: mimeType,
                headers.castMediaHeaders(url, url),
                url
            )
        )
    }.getOrNull()

    /**
     * An equal Resource reuses its existing token. When 2048 tokens are held, the next new one
     * evicts the least recently used, and child URLs under the evicted token then get 404.
     */
    private fun register(resource: Resource): String = synchronized(resources) {
        check(!closed)
        tokens[resource]?.let { token ->
            // Touch the entry so the access-ordered map keeps it recent.
            resources[token]
            return "$baseUrl/r/$token${extension(resource)}"
        }
        // 16 random bytes give 32 lowercase hex characters, the form required by the first group
        // of PATH.
        val token = ByteArray(16).apply(random::nextBytes).joinToString("") { "%02x".format(it) }
        resources[token] = resource
        tokens[resource] = token
        // Evict the least recently used entries beyond the limit.
        while (resources.size > 2048) {
            val eldest = resources.entries.iterator().next()
            tokens.remove(eldest.value)
            resources.remove(eldest.key)
        }
        "$baseUrl/r/$token${extension(resource)}"
    }

    fun serve(request: CastHttpRequest, output: OutputStream) {
        val match = PATH.matchEntire(request.path)
        val token = match?.groupValues?.get(1)
        val resource = synchronized(resources) { resources[token] }?.let { resource ->
            runCatching {
                val signature = match?.groupValues?.get(2).orEmpty()
                if (signature.isNotEmpty()) {
                    // The expected HMAC of token/encoded is compared in constant time, so only
                    // URLs this proxy signed can be fetched under a token. mime is cleared so the
                    // child's type comes from the upstream response or its path.
                    val expected = sign("$token/$signature").toByteArray()
                    require(MessageDigest.isEqual(expected, match!!.groupValues[3].toByteArray()))
                    resource.copy(
                        url = String(Base64.getUrlDecoder().decode(signature)).also(::validUri),
                        mime = null
                    )
                } else {
                    resource
                }
            }.getOrNull()
        }
        if (resource == null || closed) {
            status(output, 404, "Not Found")
            return
        }
        var connection: HttpURLConnection? = null
        var responded = false
        try {
            connection = connect(resource, request)
            val code = connection.responseCode
            // Upstream errors become 502, except 416, which is passed on with its Content-Range.
            if (code !in 200..299) {
                responded = true
                status(
                    output,
                    if (code == 416) 416 else 502,
                    if (code == 416) "Range Not Satisfiable" else "Bad Gateway",
                    connection.getHeaderField("Content-Range")?.let { listOf("Content-Range" to it) }
                        .orEmpty()
                )
                return
            }
            val contentType = connection.contentType?.substringBefore(';')?.trim()
            val playlist = isHls(resource.mime) || isHls(contentType) ||
                extension(resource) == ".m3u8"
            // HEAD returns only upstream headers. Playlists report length -1, which omits
            // Content-Length, because rewriting changes their size.
            if (request.method == "HEAD") {
                responded = true
                writeHead(
                    output,
                    code,
                    resource.mime ?: contentType,
                    if (playlist) -1 else connection.contentLengthLong,
                    connection.getHeaderField("Content-Range"),
                    !playlist && connection.byteRange()
                )
                return
            }
            BufferedInputStream(connection.inputStream, 16 * 1024).use { raw ->
                // Sniff the first bytes to detect playlists served under a generic type.
                raw.mark(32)
                val probe = ByteArray(16)
                var count = 0
                while (count < probe.size) {
                    val read = raw.read(probe, count, probe.size - count)
                    if (read < 0) break
                    count += read
                }
                raw.reset()
                // Sniffing catches playlists under generic types such as text/plain; a leading BOM
                // is skipped before checking for #EXTM3U.
                val startsWithPlaylist = count > 0 && String(probe, 0, count)
                    .removePrefix("\uFEFF")
                    .trim()
                    .startsWith("#EXTM3U")
                if (playlist || startsWithPlaylist) {
                    // Relative entries resolve against connection.url, the final URL after
                    // redirects. A body that does not start with #EXTM3U throws and ends in 502.
                    val body = raw.readCastLimited(2 * 1024 * 1024)
                        .toString(Charsets.UTF_8)
                        .removePrefix("\uFEFF")
                        .also { require(it.trim().startsWith("#EXTM3U")) {
                            "cast_invalid_playlist"
                        } }
                        .let { rewrite(it, connection.url.toString(), resource, token!!) }
                        .toByteArray()
                    responded = true
                    // Always 200 with the rewritten size, whatever the upstream code was.
                    writeHead(output, 200, "application/vnd.apple.mpegurl", body.size.toLong(), null, false)
                    output.write(body)
                } else {
                    // Bodies typed as HTML or JSON are refused before any header goes out, so the
                    // client gets 502.
                    require(contentType == null || (
                        !contentType.lowercase(Locale.ROOT).contains("text/html") &&
                            !contentType.lowercase(Locale.ROOT).contains("application/json")
                    ))
                    responded = true
                    writeHead(
                        output,
                        code,
                        resource.mime ?: contentType,
                        connection.contentLengthLong,
                        connection.getHeaderField("Content-Range"),
                        connection.byteRange()
                    )
                    val buffer = ByteArray(32 * 1024)
                    // Checking closed on every chunk lets close stop a long stream.
                    while (!closed) {
                        val read = raw.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                    }
                }
            }
            output.flush()
        } catch (_: Exception) {
            // 502 is sent only if no status line has been written yet, because a second status
            // line would corrupt the response.
            if (!responded && !closed) runCatching { status(output, 502, "Bad Gateway") }
        } finally {
            // Runs on every exit path, including the early returns, so the connection leaves
            // active and is disconnected.
            connection?.let { active.remove(it); it.disconnect() }
        }
    }

    /**
     * Follows redirects by hand so each Location is re-checked by validUri before it is opened.
     * Hops 0 to 4 may redirect; a redirect on hop 5 fails the require.
     */
    private fun connect(resource: Resource, request: CastHttpRequest): HttpURLConnection {
        var url = resource.url
        repeat(6) { redirect ->
            check(!closed)
            val connection = openConnection(validUri(url).toString())
            active.add(connection)
            try {
                check(!closed)
                connection.requestMethod = request.method
                connection.connectTimeout = 8_000
                connection.readTimeout = 15_000
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                // Identity encoding keeps upstream lengths and byte ranges in line with the bytes
                // forwarded.
                connection.setRequestProperty("Accept-Encoding", "identity")
                resource.headers
                    .castMediaHeaders(resource.credentials, url)
                    .forEach(connection::setRequestProperty)
                // Only single ranges such as bytes=0-, bytes=100-199 or bytes=-500, under 256
                // characters, are forwarded, and never for .m3u8 resources.
                val range = request.range
                    ?.takeIf {
                        !extension(resource).equals(".m3u8") &&
                            it.length < 256 && it.matches(Regex("bytes=(?:\\d+-\\d*|-\\d+)"))
                    }
                if (range != null) connection.setRequestProperty("Range", range)
                // Reading responseCode sends the request. Location is resolved against the current
                // URL, so relative redirects work.
                if (connection.responseCode in listOf(301, 302, 303, 307, 308)) {
                    require(redirect < 5)
                    url = validUri(url).resolve(requireNotNull(connection.getHeaderField("Location"))).toString()
                    active.remove(connection)
                    connection.disconnect()
                    return@repeat
                }
                return connection
            } catch (error: Exception) {
                active.remove(connection)
                connection.disconnect()
                throw error
            }
        }
        error("cast_redirect_limit")
    }

    /**
     * Blank lines pass through. In tag lines each URI="..." value is proxied, and any other line
     * is taken as a URI. CRLF line endings become LF.
     */
    private fun rewrite(playlist: String, playlistUrl: String, resource: Resource, token: String): String =
        playlist.lineSequence().joinToString("\n") { raw ->
            val line = raw.removeSuffix("\r")
            when {
                line.isBlank() -> line
                line.startsWith('#') ->
                    URI_ATTRIBUTE.replace(line) {
                        "URI=\"${proxify(playlistUrl, resource, token, it.groupValues[1])}\""
                    }
                else -> proxify(playlistUrl, resource, token, line.trim())
            }
        }

    // Builds a signed proxy URL: <base>/r/<token>/<base64 url>/<signature><ext>
    private fun proxify(base: String, resource: Resource, token: String, reference: String): String {
        // A reference such as seg1.ts resolves into the playlist's directory. A result that is not
        // http(s) throws, which fails the whole playlist.
        val absolute = validUri(base).resolve(reference).toString()
        validUri(absolute)
        // The signature covers token and encoded URL together, so a child link works only under
        // its own token. The extension comes from the child URL's path.
        val encoded = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(absolute.toByteArray())
        return "$baseUrl/r/$token/$encoded/${sign("$token/$encoded")}${
            extension(resource.copy(url = absolute, mime = null))
        }"
    }

    /**
     * Unpadded URL-safe Base64 uses only the characters that PATH's third group accepts.
     */
    private fun sign(value: String): String = Base64.getUrlEncoder().withoutPadding()
        .encodeToString(requireNotNull(signers.get()).doFinal(value.toByteArray()))

    private fun writeHead(
        output: OutputStream,
        code: Int,
        contentType: String?,
        contentLength: Long,
        contentRange: String?,
        ranges: Boolean
    ) {
        // A content type containing CR or LF falls back to application/octet-stream. The DLNA op
        // flag is 01 when ranges are supported and 00 otherwise.
        val headers = mutableListOf(
            "Content-Type" to (contentType?.takeUnless { '\r' in it || '\n' in it }
                ?: "application/octet-stream"),
            "transferMode.dlna.org" to "Streaming",
            "contentFeatures.dlna.org" to
                "DLNA.ORG_OP=${if (ranges) "01" else "00"};DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000",
            "Cache-Control" to "no-store"
        )
        if (contentLength >= 0) headers += "Content-Length" to contentLength.toString()
        contentRange?.let { headers += "Content-Range" to it }
        if (ranges) headers += "Accept-Ranges" to "bytes"
        // content is false because a body follows these headers; the reason is Partial Content
        // only for 206.
        status(output, code, if (code == 206) "Partial Content" else "OK", headers, content = false)
    }

    /**
     * Every response closes the connection. Headers whose value holds CR or LF are dropped, so a
     * value cannot inject extra lines. With content true it declares an empty body.
     */
    private fun status(
        output: OutputStream,
        code: Int,
        reason: String,
        headers: List<Pair<String, String>> = emptyList(),
        content: Boolean = true
    ) {
        val text = buildString {
            append("HTTP/1.1 $code $reason\r\nConnection: close\r\n")
            headers.forEach { (name, value) ->
                if (!value.any { it == '\r' || it == '\n' }) append("$name: $value\r\n")
            }
            if (content) append("Content-Length: 0\r\n")
            append("\r\n")
        }
        // ISO-8859-1 writes each character as one byte.
        output.write(text.toByteArray(Charsets.ISO_8859_1))
    }

    /**
     * True when upstream answered 206 or sends Accept-Ranges: bytes.
     */
    private fun HttpURLConnection.byteRange() = responseCode == 206 ||
        getHeaderField("Accept-Ranges").equals("bytes", ignoreCase = true)

    /**
     * Order: an HLS MIME gives .m3u8; otherwise a 1 to 6 character alphanumeric suffix of the URL
     * path, lowercased; otherwise .mp4 for video/mp4; otherwise empty. For example, a path ending
     * movie.MKV gives .mkv, while a path without a dot keeps its slash and fails the pattern.
     */
    private fun extension(resource: Resource): String =
        if (isHls(resource.mime)) ".m3u8" else runCatching {
            URI(resource.url).path
                .substringAfterLast('.')
                .lowercase(Locale.ROOT)
        }.getOrDefault("")
            .takeIf { it.matches(Regex("[a-z0-9]{1,6}")) }
            ?.let { ".$it" }
            ?: if (resource.mime == "video/mp4") ".mp4" else ""

    /**
     * Any type containing mpegurl counts, such as application/vnd.apple.mpegurl.
     */
    private fun isHls(mime: String?) = mime?.lowercase(Locale.ROOT)?.contains("mpegurl") == true

    /**
     * A parse error and a failed check both throw, which callers catch or turn into 404 or 502.
     */
    private fun validUri(value: String) = URI(value).also { uri ->
        require(value.length <= 4_096 &&
            uri.scheme?.lowercase(Locale.ROOT) in setOf("http", "https") &&
            !uri.host.isNullOrBlank() && uri.userInfo == null)
    }

    /**
     * closed is set first so running loops and register see it. Then open connections are aborted
     * and all tokens are dropped, so later requests get 404.
     */
    override fun close() {
        closed = true
        active.forEach { it.disconnect() }
        active.clear()
        synchronized(resources) {
            resources.clear()
            tokens.clear()
        }
    }

    private companion object {
        // /r/<token>[/<base64 url>/<signature>][.ext]
        val PATH = Regex("^/r/([0-9a-f]{32})(?:/([A-Za-z0-9_-]+)/([A-Za-z0-9_-]+))?(?:\\.[a-z0-9]+)?$")
        /**
         * Captures quoted URI attribute values in playlist tag lines.
         */
        val URI_ATTRIBUTE = Regex("URI=\"([^\"]*)\"")
    }
}
