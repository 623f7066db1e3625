/*
 * Runs as a coroutine that reads the estimator obtained for the controller's activity twice a
 * second, publishing bytes per second only while the player buffers.
 */
package com.jp.runtime.shell

import com.jp.runtime.shell.internal.ComposeExoPlayer
import com.jp.runtime.shell.internal.LongStateDelegate
import com.jp.runtime.shell.internal.RenderersFactoryProvider
import kotlinx.coroutines.delay

/** Polls the bandwidth estimate while the player is buffering, until playback is ready and playing. */
suspend fun monitorBandwidth(
  activePlayer: ComposeExoPlayer?,
  controller: EmbeddedFilmPlayerController,
  bandwidthBytesPerSecond: LongStateDelegate,
) {
  val localPlayer = activePlayer ?: return
  if (controller.composePlaybackError) {
    bandwidthBytesPerSecond.setValue(0L)
    return
  }
  val bandwidthMeter = RenderersFactoryProvider.getInstance(controller.activity)
  while (true) {
    // 2 = buffering, 3 = ready
    if (localPlayer.playbackState == 2) {
      // Divides by 8 and floors at zero, so 4_000_000 gives 500_000; a zero result leaves the last
      // published value.
      val netBytesPerSecond = (bandwidthMeter.bitrateEstimate / 8L).coerceAtLeast(0L)
      if (netBytesPerSecond > 0L) {
        bandwidthBytesPerSecond.setValue(netBytesPerSecond)
      }
    } else if (
      localPlayer.playbackState == 3 &&
      localPlayer.playWhenReady
    ) {
      bandwidthBytesPerSecond.setValue(0L)
      // Ready while paused keeps polling; ready and playing zeroes the value and ends the loop.
      break
    }
    delay(500L)
  }
}
