/*
 * Measures how quickly a media URL starts delivering bytes and how fast it streams them, and
 * reports the figures as a JsonObject. probe validates the URL and, for HLS, walks playlists
 * through playlist and open until it reaches a media segment and an optional byte range. It then
 * reads a capped sample from that segment or file. open follows redirects itself and returns an
 * Exchange that the caller must close. ApiRequestControl.current() is consulted before each
 * request and read so an inactive request aborts the work.
 */
package com.jp.runtime.web

import com.jp.bootstrap.internal.JsonObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.math.min
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

object NativeDownloadProbe {
    /**
     * Sample cap for a non-live probe (512 KiB); live sources use 4096 bytes instead.
     */
    private const val SAMPLE_BYTES: Int = 524_288
    /**
     * Playlists larger than this (256 KiB) are rejected, not truncated.
     */
    private const val PLAYLIST_BYTES: Int = 262_144
    /**
     * Automatic redirects are off because open re-checks each hop, and failed connections are not
     * retried.
     */
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .retryOnConnectionFailure(false)
        .followSslRedirects(false)
        .connectTimeout(4L, TimeUnit.SECONDS)
        .readTimeout(3L, TimeUnit.SECONDS)
        .writeTimeout(10L, TimeUnit.SECONDS)
        .build()

    class Exchange(
        val call: Call,
        val response: Response,
        val control: ApiRequestControl?,
    ) : AutoCloseable {
        // Closing cancels the call and detaches it from its control before releasing the response,
        // so it also ends an in-flight body read.
        override fun close() {
            call.cancel()
            control?.detach(call)
            response.close()
        }
    }

    /**
     * Rejects empty or over-8192-character strings, control characters below 0x20, schemes other
     * than http or https, a missing host and embedded user info; the URI constructor can also
     * throw on malformed syntax.
     */
    private fun checkedUri(value: String): URI {
        if (value.length !in 1..8192 || value.any { it.code < 0x20 }) {
            throw IllegalArgumentException("invalid_media_url")
        }
        val uri = URI(value)
        if (
            uri.scheme?.lowercase() !in setOf("https", "http") ||
            uri.host.isNullOrBlank() ||
            uri.userInfo != null
        ) {
            throw IllegalArgumentException("invalid_media_url")
        }
        return uri
    }

    private fun elapsedMillis(started: Long): Long = (System.nanoTime() - started) / 1_000_000L

    // Redirects are followed by hand so that every hop passes checkedUri.
    private fun open(
        uri: URI, userAgent: String, range: String?,
    ): Pair<Exchange, URI> {
        var target = uri
        // Allows six requests: the first plus five redirects. If the sixth response is still a
        // redirect, the loop ends and media_redirect_limit is raised.
        for (redirect in 0..5) {
            val control = ApiRequestControl.current()
            control?.checkActive()
            val request = Request.Builder()
                .url(target.toString())
                .header("User-Agent", userAgent)
                .header("Accept", "*/*")
                .header("Accept-Encoding", "identity")
                .apply { if (range != null) header("Range", range) }
                .build()
            val call = client.newCall(request)
            // The control is looked up again for each hop and stored in the Exchange, so close
            // detaches the call from the same control it was attached to.
            val callControl = ApiRequestControl.current()
            var exchange: Exchange? = null
            try {
                callControl?.attach(call, 4_000L)
                val response = call.execute()
                exchange = Exchange(call, response, callControl)
                callControl?.headersReceived(call)
                callControl?.checkActive()
                if (response.code in listOf(301, 302, 303, 307, 308)) {
                    val location = response.header("Location") ?: throw IOException("media_redirect_missing")
                    target = checkedUri(target.resolve(location).toString())
                    // Only the redirect response is closed here; the next iteration opens a fresh
                    // call.
                    exchange.close(); continue
                }
                if (response.code !in 200..299) {
                    throw IOException("media_sample_http_${response.code}")
                }
                // The exchange is returned still open; ownership passes to the caller.
                return exchange to target
            } catch (error: Exception) {
                call.cancel()
                callControl?.detach(call)
                exchange?.close()
                throw error
            }
        }
        error("media_redirect_limit")
    }

    /**
     * Returns the post-redirect URI so that relative playlist entries resolve against where the
     * playlist was actually served.
     */
    private fun playlist(
        uri: URI, userAgent: String, controller: () -> Unit,
    ): Pair<URI, String> {
        val opened = open(uri, userAgent, range = null)
        val exchange = opened.first
        val finalUri = opened.second
        try {
            // Marks response latency once the playlist headers have arrived.
            controller()
            val output = ByteArrayOutputStream()
            val body = exchange.response.body ?: throw IOException("empty_media_playlist")
            val source = body.source().inputStream()
            val buffer = ByteArray(8 * 1_024)
            while (true) {
                ApiRequestControl.current()?.checkActive()
                val read = source.read(buffer)
                if (read < 0) break
                // The check runs before writing, so a playlist of exactly 262144 bytes is
                // accepted.
                if (output.size() + read > PLAYLIST_BYTES) throw IOException("media_playlist_too_large")
                output.write(buffer, 0, read)
            }
            return finalUri to output.toString("UTF-8")
        } finally { exchange.close() }
    }

    fun probe(
        value: String, hls: Boolean, userAgent: String,
        liveSource: Boolean = false,
    ): JsonObject {
        val started = System.nanoTime()
        var responseLatencyMs = 0L
        // Records the time to the first response headers, only once.
        val controller: () -> Unit = {
            if (responseLatencyMs == 0L) {
                responseLatencyMs = elapsedMillis(started).coerceAtLeast(1L)
            }
        }
        // Live sources get a 4096-byte sample, and the read loop stops after the first read.
        val byteLimit = if (liveSource) 4_096 else SAMPLE_BYTES
        var uri = checkedUri(value)
        var range: String? = null
        if (hls || uri.path.orEmpty().endsWith(".m3u8", true)) {
            // Walks master playlists down to the first media segment, with its byte range if given.
            var done = false
            // Up to four playlist fetches. Each master playlist moves uri to its first variant; a
            // media playlist sets done, and later iterations do nothing.
            repeat(4) {
                if (!done) {
                    val fetched = playlist(uri, userAgent, controller)
                    val finalUri = fetched.first
                    val lines = fetched.second
                        .lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
                    // A leading byte-order mark is stripped before the header check.
                    if (lines.firstOrNull()?.removePrefix("\uFEFF")
                        != "#EXTM3U") {
                        throw IllegalArgumentException("invalid_media_playlist")
                    }
                    val variantLine = lines.indexOfFirst {
                        it.startsWith( "#EXT-X-STREAM-INF:")
                    }
                    if (variantLine >= 0) {
                        // Takes the first non-tag line after the first STREAM-INF tag.
                        val reference = lines.drop(variantLine + 1).firstOrNull {
                            !it.startsWith('#')
                        } ?: error("missing_video_variant")
                        uri = checkedUri(finalUri.resolve(reference).toString())
                        return@repeat
                    }
                    // The first non-tag line of a media playlist is taken as the first segment.
                    val segmentLine = lines.indexOfFirst { !it.startsWith( '#') }
                    if (segmentLine < 0) error("missing_media_segment")
                    uri = checkedUri(finalUri.resolve(lines[segmentLine]).toString())
                    // Only the last BYTERANGE tag before that segment applies.
                    val range0 = lines.take(segmentLine)
                        .lastOrNull {
                            it.startsWith( "#EXT-X-BYTERANGE:")
                        }
                    if (range0 != null) {
                        // With byteLimit 524288, "1000000@200" gives bytes=200-524487, and "1000"
                        // gives bytes=0-999.
                        val parts = range0.substringAfter(':').split('@')
                        val length = parts[0].toLongOrNull()?.takeIf {
                            it > 0L
                        } ?: error("invalid_media_range")
                        val offset = parts.getOrNull(1)?.toLongOrNull() ?: 0L
                        require(offset >= 0L)
                        // Ensures offset plus the capped length cannot overflow a Long.
                        require(offset <= Long.MAX_VALUE - min(length, byteLimit.toLong()))
                        val end = offset + min(length, byteLimit.toLong()) - 1L
                        range = "bytes=$offset-$end"
                    }
                    done = true
                }
            }
            if (!done) error("media_playlist_too_deep")
        }
        val sampleStarted = System.nanoTime()
        // Without a playlist range, the request asks for bytes=0-524287, or bytes=0-4095 for live
        // sources.
        val exchange = open(uri, userAgent, range ?: "bytes=0-${byteLimit - 1}").first
        controller()
        try {
            // Content-Type is checked before any body bytes are read; the first chunk is sniffed
            // below as well.
            exchange.rejectDocument()
            val body = exchange.response.body ?: throw IOException("empty_media_sample")
            // Bounds the whole body read to three seconds, in addition to the per-read timeout.
            body.source().timeout().deadlineNanoTime(3_000_000_000L + System.nanoTime())
            val source = body.source().inputStream()
            var firstLatencyMs = 0L
            var bytesRead = 0
            val buffer = ByteArray(16 * 1_024)
            while (bytesRead < byteLimit) {
                ApiRequestControl.current()?.checkActive()
                // Once data has arrived, sampling stops after three seconds even if byteLimit has
                // not been reached.
                if (bytesRead > 0 && elapsedMillis(sampleStarted) >= 3_000L) break
                val count = try {
                    source.read(buffer, 0, minOf(buffer.size, byteLimit - bytesRead))
                } catch (timeout: InterruptedIOException) {
                    // A timeout after some data keeps the partial sample.
                    ApiRequestControl.current()?.checkActive()
                    if (bytesRead == 0) throw timeout
                    break
                }
                if (count < 0) break
                // Only the first 64 bytes of the first chunk are checked for HTML, XML or JSON
                // error bodies.
                if (bytesRead == 0) {
                    val bytes = String(buffer, 0, minOf(count, 64), Charsets.UTF_8)
                        .trim().lowercase()
                    if (bytes.startsWith("<!doctype") || bytes.startsWith("<html") ||
                        bytes.startsWith("<?xml") || bytes.startsWith("{\"error\"") ||
                        bytes.startsWith("{\"code\"")) throw IOException("media_response_is_document")
                    // Measured from the start of probe, so this includes any playlist fetches and
                    // redirects.
                    firstLatencyMs = elapsedMillis(started)
                        .coerceAtLeast( 1L)
                }
                bytesRead += count
                if (liveSource) break
            }
            ApiRequestControl.current()?.checkActive()
            if (bytesRead == 0) throw IOException("empty_media_sample")
            val duration = elapsedMillis(sampleStarted)
                .coerceAtLeast( 1L)
            val result = JsonObject()
            result.put("latency_ms", firstLatencyMs)
            result.put("response_latency_ms", responseLatencyMs)
            result.put("bytes_read", bytesRead.toLong())
            result.put("duration_ms", duration)
            // For example, 524288 bytes over 2000 ms gives 262144 bytes per second; duration is at
            // least 1 ms, so the division cannot be by zero.
            result.put("bytes_per_second", bytesRead * 1_000L / duration)
            result.put(
                "sample_kind",
                if (hls || value.substringBefore('?').endsWith(".m3u8", true)) "hls_segment" else "file",
            )
            return result
        } finally { exchange.close() }
    }

    /**
     * Matches by substring, so "application/vnd.apple.mpegurl" and "application/problem+json" are
     * both rejected.
     */
    private fun Exchange.rejectDocument() {
        val type = response.header("Content-Type").orEmpty().lowercase()
        if (type.contains("text/html") || type.contains("json") ||
            type.contains("mpegurl")) {
            error("media_response_is_document")
        }
    }
}
