package com.jp.runtime.shell

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay

/** Counts down the auto-next seconds and then dispatches the "next" chrome action. */
suspend fun runAutoNextCountdown(
  autoNextArmed: Boolean,
  controller: EmbeddedFilmPlayerController,
  autoNextSecondsLeft: MutableIntState,
) {
  if (!autoNextArmed) {
    return
  }
  // At least one second, so a zero or negative setting still waits once before advancing.
  val seconds = controller.composeAutoNextSeconds.coerceAtLeast(1)
  autoNextSecondsLeft.value = seconds
  while (autoNextSecondsLeft.value > 0) {
    delay(1_000L)
    autoNextSecondsLeft.value = autoNextSecondsLeft.value - 1
  }
  // Reached only after the full countdown. Cancelling during a delay skips the dispatch.
  controller.dispatchChromeAction("next")
}
