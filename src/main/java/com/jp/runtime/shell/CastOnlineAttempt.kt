/*
 * Holds one immutable cast attempt: the chosen line, URL, optional MIME type, its index out of the
 * total, and headers.
 */
package com.jp.runtime.shell

data class CastOnlineAttempt(
    val line: CastLineChoice,
    val url: String,
    val mime: String?,
    val replace: Boolean,
    val index: Int,
    val total: Int,
    val backup: Boolean = false,
    val headers: Map<String, String> = emptyMap()
)
