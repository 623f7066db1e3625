/*
 * When the Compose effect is disposed, reports the player's last position and duration for the
 * request's work, episode and line to RuntimeProgressReporter, then releases the player.
 */
package com.jp.runtime.shell

import android.content.Context
import androidx.media3.exoplayer.ExoPlayer
import androidx.compose.runtime.DisposableEffectResult
import com.jp.runtime.web.RuntimePlaybackProgress
import com.jp.runtime.web.RuntimeProgressReporter

class PlaybackProgressDisposable(
    private val player: ExoPlayer,
    private val context: Context,
    private val request: PlaybackRequest
) : DisposableEffectResult {
    override fun dispose() {
        // Whole seconds, floored at zero; for example, 90500 ms gives 90.
        val positionSeconds = (player.currentPosition / 1_000L).coerceAtLeast(0L)
        // An unknown or non-positive duration becomes 0, which also keeps the finished flag false.
        val durationSeconds = (player.duration.takeIf { it > 0L } ?: 0L) / 1_000L
        RuntimeProgressReporter.INSTANCE.enqueue(
            context,
            RuntimePlaybackProgress(
                request.workId,
                request.episodeKey,
                request.episodeIndex,
                request.lineKey,
                positionSeconds,
                durationSeconds,
                // Counts as finished once at least 95% of the duration was watched.
                durationSeconds > 0L && positionSeconds * 100L >= durationSeconds * 95L
            )
        )
        // Release comes last so that the reads above still see the player's state.
        player.release()
    }
}
