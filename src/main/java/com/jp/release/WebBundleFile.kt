/*
 * Describes one bundle entry by its path, length and SHA-256 hash string.
 */
package com.jp.release

data class WebBundleFile(
    val path: String,
    val length: Long,
    val sha256: String,
)
