package com.jp.runtime.shell

import androidx.media3.common.Player as ComposeExoPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer as ExoPlayerImpl

/**
 * Returned from a disposable effect so that leaving composition detaches the listener.
 */
class PlayerListenerDisposable(
    private val player: ComposeExoPlayer,
    private val listener: JpPlayerControlsListener,
) : DisposableEffectResult {
    /**
     * The player must be an ExoPlayerImpl at runtime, or the cast throws ClassCastException. The
     * same listener instance that was added must be passed here.
     */
    override fun dispose() {
        (player as ExoPlayerImpl).removeListener(listener)
    }
}
