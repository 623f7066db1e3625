package com.jp.runtime.shell

import androidx.media3.common.Player as ComposeExoPlayer
import androidx.compose.runtime.DisposableEffectResult as n60

class OnDisposeRemoveListener(
    private val activePlayer: ComposeExoPlayer,
    private val listener: JpPlayerControlsListener
) : n60 {
    override fun dispose() = activePlayer.removeListener(listener)
}
