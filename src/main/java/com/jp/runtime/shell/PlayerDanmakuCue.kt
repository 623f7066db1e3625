/*
 * One danmaku comment with its playback time, style and origin flags.
 */
package com.jp.runtime.shell

data class PlayerDanmakuCue(
    val timeMs: Int,
    val mode: String,
    val color: String,
    val text: String,
    val isOwn: Boolean = false,
    val postedTimeMs: Int = timeMs,
    val isUser: Boolean = false,
) {
    val displayText: String get() = if (isOwn) "我 · $text" else text

    /**
     * Own cues rank 2, user cues 1 and others 0, and isOwn wins if both flags are set.
     */
    val priority: Int get() = if (isOwn) 2 else if (isUser) 1 else 0
}
