package com.jp.runtime.shorts

/**
 * The resolved episode of a card: its media URL from media/access, the episode and line, the
 * server's resume point in seconds and the engagement counts shown beside the video.
 */
data class ShortPlayback(
    val mediaUrl: String,
    val episodeKey: String,
    val episodeIndex: Int,
    val episodeName: String,
    val episodeTotal: Int,
    val lineKey: String?,
    val resumeSeconds: Long,
    val likeCount: Long,
    val shareCount: Long,
    val commentCount: Long,
    val liked: Boolean,
    val favorite: Boolean,
)

/**
 * The last position seen in this process for a card's episode.
 */
data class PlaybackPosition(val episodeKey: String, val positionMs: Long)
