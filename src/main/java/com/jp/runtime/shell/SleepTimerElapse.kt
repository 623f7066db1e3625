/*
 * Waits the given minutes, pauses offline or streamed playback, shows the controls and reports
 * sleepTimerElapsed.
 */
package com.jp.runtime.shell

import kotlinx.coroutines.delay

suspend fun EmbeddedFilmPlayerController.sleepTimerElapse(delayMinutes: Int) {
    // Long arithmetic, e.g. 30 minutes gives 1,800,000 ms.
    delay(delayMinutes * 60_000L)
    if (offlineMode) {
        OfflinePlaybackBridge.INSTANCE.pause()
    } else {
        player?.playWhenReady = false
    }
    controlsVisible = true
    controlsVersion += 1
    dispatchChromeAction("sleepTimerElapsed")
}
