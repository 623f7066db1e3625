/*
 * On disposal, clears the danmaku gate's input-active flag by setting it false.
 */
package com.jp.runtime.shell

import com.jp.bootstrap.internal.DisposeCallback

class InputActiveDisposable : DisposeCallback {
    override fun dispose() {
        PlayerDanmakuGate.setInputActive(false)
    }
}
