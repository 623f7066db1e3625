package com.jp.runtime.web

/** HTTP-style response: status code, headers and raw body */
data class RuntimeApiResponse(
    val status: Int,
    val headers: Map<String, String>,
    val body: ByteArray,
)
