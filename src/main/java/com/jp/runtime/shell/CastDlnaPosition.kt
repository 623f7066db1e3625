/*
 * Holds a playback position in milliseconds plus optional absolute time and track URI.
 */
package com.jp.runtime.shell

data class CastDlnaPosition(
    val relTimeMs: Long,
    val durationMs: Long,
    val absTimeMs: Long = 0L,
    val trackUri: String = ""
)
