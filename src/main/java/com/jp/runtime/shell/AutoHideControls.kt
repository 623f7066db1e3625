package com.jp.runtime.shell

import kotlinx.coroutines.delay

/** Hides the controls after a short delay when the chrome layout allows auto-hide. */
suspend fun autoHideControls(
  chromeLayout: EmbeddedChromeLayout,
  controller: EmbeddedFilmPlayerController,
) {
  if (!chromeLayout.autoHideEligible) {
    return
  }
  // This delay suspends, so cancelling the caller before it ends leaves the controls visible.
  delay(2_500L)
  controller.controlsVisible = false
}
