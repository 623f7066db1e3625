package com.jp.runtime.shorts

/**
 * One work of the shorts feed, as the feed item or the work's context describes it.
 */
data class ShortCard(
    val id: Long,
    val title: String,
    val synopsis: String,
    val remarks: String,
    val likeCount: Long,
    val reviewCount: Long,
    val shareCount: Long,
    val liked: Boolean,
)
