/*
 * Dispose result that does nothing when the effect leaves.
 */
package com.jp.runtime.shell

import androidx.compose.runtime.DisposableEffectResult

class OnDisposeNoOp : DisposableEffectResult {
    override fun dispose() = Unit
}
