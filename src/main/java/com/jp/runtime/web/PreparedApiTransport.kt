/*
 * Turns a JSON request description into one HTTP call against an allowed HTTPS origin and returns
 * the status, headers and body as JSON. exchange first checks the origin, path, method, body and
 * headers. It then builds the request, tags it with a fresh Attempt and runs it under the current
 * ApiRequestControl. The shared client's network interceptor uses that tag so each built request
 * goes out at most once. A companion helper fetches small JSON status documents through a
 * shorter-timeout copy of the same client.
 */
package com.jp.runtime.web

import com.jp.bootstrap.internal.JsonObject

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URI
import java.net.URL
import java.util.Base64
import java.util.Collections
import java.util.Locale
import java.util.TreeSet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The client defaults to sharedClient, so every request it executes must carry an Attempt tag or
 * the interceptor's requireNotNull fails.
 */
internal class PreparedApiTransport(
        private val client: OkHttpClient = sharedClient,
        private val userAgent: String = "JP-Android/1 jianpian-android/101"
) {
    /**
     * Per-request flag set by the network interceptor, so a repeated network send of the same
     * request throws instead of going out again.
     */
    class Attempt { val started = AtomicBoolean(false) }

    /**
     * Any failed check throws before a call is created; after execution the control is always
     * detached, including when reading fails.
     */
    fun exchange(intent: JsonObject, currentOrigin: String? = null, isOfficial: (String) -> Boolean): JsonObject {
        val origin = intent.getString("origin").takeIf { isOfficial(it) }
                ?: throw IllegalArgumentException("api_origin_not_issued")
        val originUri = URI(origin)
        // The origin must be bare scheme and host, optionally with a port; even a trailing slash
        // gives a non-empty raw path and is rejected.
        if (originUri.scheme != "https" || originUri.host.isNullOrBlank() ||
                originUri.rawUserInfo != null || !originUri.rawPath.isNullOrEmpty() ||
                originUri.rawQuery != null || originUri.rawFragment != null) {
            throw IllegalArgumentException("api_origin_invalid")
        }

        // Only relative /api/v1/ paths without backslashes or dot segments are accepted.
        val requestPath = intent.getString("path")
        // The lower bound 8 is exactly the length of the required /api/v1/ prefix.
        if (requestPath.length !in 8..4096) throw IllegalArgumentException("api_path_length")
        val prepared = URI(requestPath)
        // Both raw and decoded forms are checked, so percent-encoded backslashes or dot segments
        // are caught after decoding too.
        if (prepared.isAbsolute || prepared.rawAuthority != null || prepared.rawFragment != null ||
                prepared.rawPath?.startsWith("/api/v1/") != true ||
                prepared.path?.startsWith("/api/v1/") != true ||
                '\\' in (prepared.rawPath ?: "") || '\\' in prepared.path.orEmpty() ||
                prepared.path?.split('/')?.any { it == "." || it == ".." } != false) {
            throw IllegalArgumentException("api_path_invalid")
        }

        val method = intent.optString("method", "GET").uppercase(Locale.US)
        if (method !in METHODS) throw IllegalArgumentException("api_method_invalid")
        val authorizedOrigin = currentOrigin
        // Only GET and HEAD are refused when a different non-empty current origin is supplied;
        // other methods are not compared.
        if (method in BODYLESS && !authorizedOrigin.isNullOrEmpty() && authorizedOrigin != origin) {
            throw IllegalStateException("api_origin_superseded")
        }
        // Supplying both body keys is an error rather than one silently winning; with neither key
        // the body is empty.
        if ("body" in intent.map && "bodyBase64" in intent.map) throw IllegalArgumentException("api_body_ambiguous")
        val encodedBody = intent.optString("bodyBase64", "")
        // A base64 string of at most 8 MiB + 4 characters decodes to at most 6,291,459 bytes, just
        // over MAX_REQUEST_BYTES. The check on decoded size below makes the final cut, and invalid
        // base64 throws IllegalArgumentException from the decoder.
        if (encodedBody.length > 8 * 1024 * 1024 + 4) throw IllegalArgumentException("api_body_too_large")
        val bodyBytes = if ("bodyBase64" in intent.map) {
            Base64.getDecoder().decode(encodedBody)
        } else {
            intent.optString("body", "").toByteArray(Charsets.UTF_8)
        }
        if (bodyBytes.size > MAX_REQUEST_BYTES) throw IllegalArgumentException("api_body_too_large")
        if (method in BODYLESS && bodyBytes.isNotEmpty()) throw IllegalArgumentException("api_body_not_allowed")
        // Plain concatenation is safe here only because the origin has no path and the path is
        // relative and starts with a slash.
        val url = origin + requestPath
        val request = Request.Builder().url(url)
        // The tag must be set before the request is built, since the network interceptor reads it
        // from the built request.
        request.tag(Attempt::class.java, Attempt())
        // The parsed URL must reproduce the requested path and query exactly; any re-encoding is rejected.
        val requestPathIsUnchanged = request.build().url.run {
            // For example, if the builder percent-encodes a space in the query, the rebuilt string
            // no longer equals requestPath and the call is refused.
            encodedPath + (encodedQuery?.let { "?$it" } ?: "") == requestPath
        }
        if (!requestPathIsUnchanged) throw IllegalArgumentException("api_uri_rewritten")

        val headers = intent.optObject("headers") ?: JsonObject()
        if (headers.map.size > 32) throw IllegalArgumentException("api_headers_too_many")
        for (name in headers.keys()) {
            val key = name as String
            // Host, Content-Length, Cookie and similar headers are refused because the client
            // manages them itself.
            if (!HEADER_NAME.matches(key) || key.lowercase(Locale.US) in HOP_HEADERS) {
                throw IllegalArgumentException("api_header_invalid")
            }
            val value = headers.getString(key)
            if (value.length > 8192 || '\r' in value || '\n' in value) {
                throw IllegalArgumentException("api_header_value_invalid")
            }
            request.header(key, value)
        }
        // Set after the caller's headers, so it overrides any User-Agent the caller supplied.
        request.header("User-Agent", userAgent)
        // Bodyless methods pass a null body; they reach here only with empty bytes.
        val body = bodyBytes.takeIf { method !in BODYLESS }?.let { bytes ->
            bytes.toRequestBody()
        }
        request.method(method, body)

        val attempt = client.newCall(request.build())
        // The control is looked up after the call is created; a missing control throws, and the
        // finally block that detaches is not entered.
        val control = ApiRequestControl.current() ?: throw IllegalArgumentException("api_control_required")
        // The header deadline defaults to the control's remaining milliseconds.
        control.attach(attempt, intent.optLong("headersTimeoutMs", control.remainingMillis().toLong()))
        try {
            val response = attempt.execute()
            response.use {
                val responseHeaders = response.headers
                control.headersReceived(attempt)
                // Checked before any body bytes are read, so a control deactivated while headers
                // were arriving stops the exchange here.
                control.checkActive()
                // A declared length over 8 MiB is refused up front; a missing body counts as zero.
                if ((response.body?.contentLength()
                                ?: 0L) > MAX_RESPONSE_BYTES.toLong()) {
                    throw IOException("api_response_too_large")
                }
                val responseBytes = ByteArrayOutputStream()
                response.body?.source()?.inputStream()?.use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        // Consulted before every 8 KiB read, so the control can end a long
                        // download between chunks.
                        control.checkActive()
                        val read = input.read(buffer).takeIf { it >= 0 } ?: break
                        // For example, at 8,388,000 buffered bytes, a further 8,192-byte read
                        // would reach 8,396,192, which is over 8,388,608, so it throws before
                        // writing.
                        if (responseBytes.size() + read > MAX_RESPONSE_BYTES) {
                            throw IOException("api_response_too_large")
                        }
                        responseBytes.write(buffer, 0, read)
                    }
                }
                val responseHeaderMap = JsonObject()
                // Header names are merged case-insensitively; hop-by-hop and cookie headers are not forwarded.
                val headerNames = TreeSet<String>(String.CASE_INSENSITIVE_ORDER)
                for (index in 0 until responseHeaders.size) {
                    headerNames.add(responseHeaders.name(index))
                }
                for (name in Collections.unmodifiableSet(headerNames)) {
                    if (name.lowercase(Locale.US) !in HOP_HEADERS) {
                        // Repeated header values are joined with ", " under the first-seen
                        // spelling of the name.
                        responseHeaderMap.put(name, responseHeaders.values(name).joinToString(", "))
                    }
                }
                // Content-Length was filtered out above, so it is replaced with the number of
                // bytes actually read.
                responseHeaderMap.put("Content-Length", responseBytes.size().toString())
                val result = JsonObject()
                result.put("status", response.code)
                result.put("headers", responseHeaderMap)
                // The body is always decoded as UTF-8 text, whatever its declared content type.
                result.put("body", responseBytes.toString(Charsets.UTF_8.name()))
                return result
            }
        } finally {
            control.detach(attempt)
        }
    }

    companion object {
        const val MAX_REQUEST_BYTES = 6 * 1024 * 1024
        const val MAX_RESPONSE_BYTES = 8 * 1024 * 1024
        private const val MAX_STATUS_BYTES = 32 * 1024
        const val VERSION = 1
        private val METHODS = setOf("GET", "HEAD", "POST", "PUT", "PATCH", "DELETE")
        private val BODYLESS = setOf("GET", "HEAD")
        private val HEADER_NAME = Regex("^[A-Za-z0-9!#$%&'*+.^_`|~-]+$")
        private val HOP_HEADERS = setOf(
                "host", "connection", "content-length", "transfer-encoding", "keep-alive",
                "proxy-authenticate", "proxy-authorization", "te", "trailer", "upgrade",
                "cookie", "set-cookie"
        )
        /**
         * Retries, redirects and cookies are all disabled, so one exchange maps to exactly one
         * network request and response.
         */
        internal val sharedClient = OkHttpClient.Builder().retryOnConnectionFailure(false)
                .followRedirects(false).followSslRedirects(false)
                .cookieJar(CookieJar.NO_COOKIES)
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                // Each prepared request may reach the network only once.
                .addNetworkInterceptor { chain ->
                    val request = chain.request()
                    val attempt = requireNotNull(request.tag(Attempt::class.java))
                    // compareAndSet lets only the first pass through; any later network attempt
                    // with the same tagged request throws.
                    if (attempt.started.compareAndSet(false, true)) chain.proceed(request)
                    else throw IllegalStateException("api_transport_replay_blocked")
                }.build()

        /** Returns a fetcher for small status documents that uses shorter timeouts than [sharedClient]. */
        internal fun endpointStatusFetcher(client: OkHttpClient = sharedClient, userAgent: String = "JP-Android/1 jianpian-android/101"): (URL) -> ByteArray? {
            // newBuilder keeps the network interceptor, so status requests also need their own
            // Attempt tag. callTimeout caps the whole call at 2.5 s.
            val short = client.newBuilder().connectTimeout(1500, TimeUnit.MILLISECONDS)
                    .readTimeout(1500, TimeUnit.MILLISECONDS)
                    .callTimeout(2500, TimeUnit.MILLISECONDS).build()
            return { url -> endpointStatus(userAgent, short, url) }
        }

        private fun endpointStatus(userAgent: String, client: OkHttpClient, url: URL): ByteArray? {
            val request = Request.Builder().url(url)
                    .tag(Attempt::class.java, Attempt())
                    .header("Accept", "application/json")
                    .header("Cache-Control", "no-cache")
                    .header("Pragma", "no-cache")
                    .header("User-Agent", userAgent)
                    .build()
            val response = client.newCall(request).execute()
            response.use {
                // Non-2xx responses, missing bodies and bodies that declare more than 32 KiB yield
                // null rather than an error.
                if (response.code !in 200..299 ||
                        ((response.body?.contentLength() ?: 0L) > MAX_STATUS_BYTES)) return null
                (response.body ?: return null).source().inputStream().use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(4096)
                    while (true) {
                        val read = input.read(buffer).takeIf { it >= 0 } ?: break
                        // A body that streams past 32 KiB without declaring its length throws
                        // IOException instead of returning null.
                        if (output.size() + read > MAX_STATUS_BYTES)
                            throw IOException("api_status_too_large")
                        output.write(buffer, 0, read)
                    }
                    return output.toByteArray()
                }
            }
        }
    }
}
