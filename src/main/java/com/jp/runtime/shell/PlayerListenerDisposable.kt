package com.jp.runtime.shell

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.common.Player.Listener as PlayerListener
import androidx.media3.common.Player

/**
 * Returned from a disposable effect so that leaving composition detaches the listener. Removes
 * only this listener; the player itself is not released here.
 */
class PlayerListenerDisposable(
    private val player: Player,
    private val listener: PlayerListener,
) : DisposableEffectResult {
    /**
     * The same listener instance that was added must be passed here.
     */
    override fun dispose() {
        player.removeListener(listener)
    }
}
