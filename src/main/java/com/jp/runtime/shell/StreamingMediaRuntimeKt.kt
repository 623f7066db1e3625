/*
 * Pure helpers for player UI: when to show the buffering HUD, the offline-miss policy, and a key
 * identifying a playback selection.
 */
package com.jp.runtime.shell

internal fun shouldShowPlayerBufferingHud(
    isRebuffering: Boolean,
    isBuffering: Boolean,
    isPlaybackReady: Boolean,
    bufferingDurationMs: Long,
    hudDelayEnabled: Boolean = true,
): Boolean {
    if (!isBuffering || isPlaybackReady) return false
    // With the delay on, only rebuffering lasting ≥700 ms shows, e.g. 500 ms gives false.
    return if (!hudDelayEnabled) true else isRebuffering && bufferingDurationMs >= PLAYER_BUFFERING_HUD_DELAY_MS
}

internal fun shouldFailClosedAfterOfflineMiss(failClosed: Boolean): Boolean = failClosed

/**
 * Null episode index becomes -1 and null keys become empty.
 */
internal fun filmPlaybackSelectionKey(request: PlaybackRequest): String =
    "${request.workId}:${request.episodeKey.orEmpty()}:${request.episodeIndex ?: -1}:${request.lineKey.orEmpty()}:${request.forceOffline}"

internal const val PLAYER_BUFFERING_HUD_DELAY_MS = 700L
