/*
 * On disposal, clears the danmaku gate's input-active flag by setting it false.
 */
package com.jp.runtime.shell

import androidx.compose.runtime.DisposableEffectResult

class InputActiveDisposable : DisposableEffectResult {
    override fun dispose() {
        PlayerDanmakuGate.INSTANCE.setInputActive(false)
    }
}
