package com.jp.runtime.shell

import androidx.compose.runtime.DisposableEffectResult as n60

class OnDisposeNoOp : n60 {
    override fun dispose() = Unit
}
