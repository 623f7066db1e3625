package com.jp.runtime.shell

import com.jp.runtime.shell.internal.ComposeExoPlayer
import com.jp.runtime.shell.internal.n60

class OnDisposeRemoveListener(
    private val activePlayer: ComposeExoPlayer,
    private val listener: ControlsPlayerListener
) : n60 {
    override fun dispose() = activePlayer.removeListener(listener)
}
