/*
 * Describes one playback: the work, episode and line, title, start point, orientation, autoplay,
 * and optional offline-download settings.
 */
package com.jp.runtime.shell

data class PlaybackRequest(
    val workId: Long,
    val episodeKey: String?,
    val episodeIndex: Int?,
    val lineKey: String?,
    val title: String,
    val startSeconds: Long,
    val portrait: Boolean,
    val downloadContentId: String? = null,
    val downloadTrackingContentId: String? = null,
    val forceOffline: Boolean = false,
    val autoplay: Boolean = true,
)
