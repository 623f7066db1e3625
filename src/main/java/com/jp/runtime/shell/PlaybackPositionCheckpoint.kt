/*
 * Keeps the last known playback position, never negative. Positive samples from observe and any
 * seek overwrite it. recoveryPositionMs passes the requested and tracked positions to
 * playbackRecoveryPositionMs.
 */
package com.jp.runtime.shell

// Last-known content position of the current playback, used to pick a recovery position.
class PlaybackPositionCheckpoint(initialPositionMs: Long) {
    private var positionMs = initialPositionMs.coerceAtLeast(0L)

    // Non-positive samples are ignored.
    fun observe(positionMs: Long) {
        if (positionMs > 0L) this.positionMs = positionMs
    }

    fun recoveryPositionMs(requestedMs: Long): Long =
        playbackRecoveryPositionMs(requestedMs, positionMs)

    // The seek target becomes the new position.
    fun seek(targetMs: Long) {
        // A negative target is stored as 0.
        positionMs = targetMs.coerceAtLeast(0L)
    }
}
