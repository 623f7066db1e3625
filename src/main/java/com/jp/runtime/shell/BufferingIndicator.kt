/*
 * Clears the buffering flag first, then sets it from shouldShowPlayerBufferingHud: right away with
 * fixed arguments while preparing, or after a 700 ms wait from the controller's live state while
 * rebuffering.
 */
package com.jp.runtime.shell

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Updates the buffering HUD flag for the given buffering phase. */
suspend fun updateBufferingIndicator(
  phase: EmbeddedBufferingPhase,
  controller: EmbeddedFilmPlayerController,
  showBuffering: MutableState<Boolean>,
) {
  // Clearing first means HIDDEN, or a cancelled delay, leaves the HUD off.
  showBuffering.value = false
  when (phase) {
    EmbeddedBufferingPhase.HIDDEN -> return
    EmbeddedBufferingPhase.PREPARING -> {
      showBuffering.value = shouldShowPlayerBufferingHud(
          true,
          true,
          false,
          700L,
          false,
        )
      return
    }
    EmbeddedBufferingPhase.REBUFFERING -> delay(700L)
  }
  showBuffering.value = shouldShowPlayerBufferingHud(
      // 2 = buffering
      controller.composePlaybackState == 2,
      controller.composePlayWhenReady,
      controller.composePlaybackError,
      700L,
      true,
    )
}
