/*
 * Compose dispose result that removes the given controls listener from the player when the effect
 * is disposed.
 */
package com.jp.runtime.shell

import androidx.media3.common.Player
import androidx.compose.runtime.DisposableEffectResult

class OnDisposeRemoveListener(
    private val activePlayer: Player,
    private val listener: JpPlayerControlsListener
) : DisposableEffectResult {
    override fun dispose() = activePlayer.removeListener(listener)
}
