/*
 * Steps playback back 2 s every 500 ms on the handler while the tracker stays in long-press-rewind
 * mode, never seeking below 0.
 */
package com.jp.runtime.shell

import android.os.Handler

internal class RewindTicker(
    private val tracker: PlayerGestureTracker,
    private val adapter: PlayerGestureAdapter,
    private val handler: Handler,
) : Runnable {
    override fun run() {
        if (tracker.mode != PlayerGestureMode.LONG_PRESS_REWIND) return
        val nextPosition = (adapter.currentPositionMs() - 2000L).coerceAtLeast(0L)
        adapter.seekTo(nextPosition)
        handler.postDelayed(this, 500)
    }
}
