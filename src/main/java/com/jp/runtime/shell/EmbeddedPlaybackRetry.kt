/*
 * Helpers that pick the resume position and decide whether embedded playback restarts.
 */
package com.jp.runtime.shell

internal fun playbackRecoveryPositionMs(
    currentPositionMs: Long,
    lastKnownPositionMs: Long,
    forceRetry: Boolean = false
): Long {
    return when {
        currentPositionMs > 0L -> currentPositionMs
        // When forceRetry is set and the current position is not positive, this returns 0 instead
        // of lastKnownPositionMs.
        forceRetry -> currentPositionMs.coerceAtLeast(0L)
        lastKnownPositionMs >= 0L -> lastKnownPositionMs
        else -> 0L
    }
}

internal fun shouldRestartEmbeddedPlayback(
    previousAutoplay: Boolean,
    previousForceRestart: Boolean,
    previousVideoUrl: String,
    nextVideoUrl: String
): Boolean {
    // Restart when forced, or when autoplay was on and the URL changed between two non-blank
    // values.
    return previousForceRestart ||
        (previousAutoplay && !previousVideoUrl.isBlank() && !nextVideoUrl.isBlank() && previousVideoUrl != nextVideoUrl)
}
