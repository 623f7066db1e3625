/*
 * Holds an HTTP request's method, path and optional range value.
 */
package com.jp.runtime.shell

data class CastHttpRequest(
    val method: String,
    val path: String,
    val range: String?
)
