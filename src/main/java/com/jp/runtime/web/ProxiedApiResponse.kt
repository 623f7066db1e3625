/*
 * Holds a proxied API reply (status, reason phrase and body bytes) and converts it into a
 * WebResourceResponse that a WebView can serve.
 */
package com.jp.runtime.web

import android.webkit.WebResourceResponse
import java.io.ByteArrayInputStream

internal data class ProxiedApiResponse(
    val status: Int,
    val contentType: String?,
    val body: ByteArray,
    val reason: String,
) {
    /**
     * The MIME type and encoding are fixed as application/json and UTF-8, with no-store and
     * nosniff headers. Each call wraps body in a new ByteArrayInputStream.
     */
    fun toWebResponse(): WebResourceResponse {
        val responseHeaders = mapOf(
            "Cache-Control" to "no-store",
            "X-Content-Type-Options" to "nosniff",
        )
        return WebResourceResponse(
            "application/json",
            "UTF-8",
            status,
            reason,
            responseHeaders,
            ByteArrayInputStream(body),
        )
    }
}
