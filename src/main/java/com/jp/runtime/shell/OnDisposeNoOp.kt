package com.jp.runtime.shell

import com.jp.runtime.shell.internal.n60

class OnDisposeNoOp : n60 {
    override fun dispose() = Unit
}
