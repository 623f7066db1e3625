/*
 * Loops with no exit, so the caller must cancel it; each pass writes progress, remaining time and
 * state into the controller.
 */
package com.jp.runtime.shell

import androidx.media3.common.Player
import kotlinx.coroutines.delay

/** Polls the player every 500 ms for progress, remaining time and playback state. */
suspend fun trackPlaybackProgress(
  activePlayer: Player?,
  controller: EmbeddedFilmPlayerController,
) {
  val localPlayer = activePlayer ?: return
  while (true) {
    val duration = localPlayer.duration.takeIf { it > 0L } ?: 0L
    val position = localPlayer.currentPosition.coerceAtLeast(0L)
    controller.composeProgressFraction =
      if (duration > 0L) {
        (position.toFloat() / duration).coerceIn(0f, 1f)
      } else {
        0f
      }
    // An unknown or non-positive duration gives fraction 0 and Long.MAX_VALUE remaining; 30_000 of
    // 120_000 ms gives 0.25 and 90_000.
    controller.composeRemainingMs = if (duration > 0L) (duration - position).coerceAtLeast(0L) else Long.MAX_VALUE
    controller.composePlaybackState = localPlayer.playbackState
    delay(500L)
  }
}
