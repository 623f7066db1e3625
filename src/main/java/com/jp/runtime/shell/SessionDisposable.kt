/*
 * Called on session change or disposal. Cancels queued rewind ticks and HUD clears, then reports
 * that no gesture is active.
 */
package com.jp.runtime.shell

import android.os.Handler
import androidx.compose.runtime.DisposableEffectResult

internal class SessionDisposable(
    private val handler: Handler,
    private val rewindTicker: RewindTicker,
    private val clearHud: Runnable,
    private val onGestureActiveChange: (Boolean) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        handler.removeCallbacks(rewindTicker)
        handler.removeCallbacks(clearHud)
        onGestureActiveChange(false)
    }
}
