/*
 * Pairs a playable URL with the start position in seconds.
 */
package com.jp.runtime.shell

data class ResolvedMedia(
    val url: String,
    val startSeconds: Long,
)
