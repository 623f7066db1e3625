package com.jp.runtime.shell

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.jp.runtime.shell.internal.n60

/**
 * Removes only this listener; the player itself is not released here.
 */
class PlayerListenerDisposable(
    private val player: ExoPlayer,
    private val listener: Player.Listener
) : n60 {
    override fun dispose() {
        player.removeListener(listener)
    }
}
