/*
 * Value key naming one danmaku feed; equality compares all four fields.
 */
package com.jp.runtime.shell

data class DanmakuFeedKey(
    val workId: Long,
    val episodeIndex: Int,
    val lineKey: String?,
    val external: Boolean
)
