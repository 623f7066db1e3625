/*
 * Playback position and duration in seconds for a work, with optional episode and line keys.
 */
package com.jp.runtime.web

data class RuntimePlaybackProgress(
    val workId: Long,
    val episodeKey: String? = null,
    val episodeIndex: Int? = null,
    val lineKey: String? = null,
    val positionSeconds: Long,
    val durationSeconds: Long,
    val completed: Boolean,
)
