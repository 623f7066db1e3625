/*
 * Snapshot of danmaku playback: position, playing flag, speed and frame time.
 */
package com.jp.runtime.shell

internal data class DanmakuClock(
    val positionMs: Long,
    val playing: Boolean,
    val speed: Float,
    val frameNanos: Long,
)
