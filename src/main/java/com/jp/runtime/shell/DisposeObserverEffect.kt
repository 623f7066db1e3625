/*
 * Serves as the DisposableEffectResult, so leaving composition detaches exactly this observer from
 * this owner's lifecycle.
 */
package com.jp.runtime.shell

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

class DisposeObserverEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleObserver
) : DisposableEffectResult {
    // 释放时从生命周期移除观察者
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
