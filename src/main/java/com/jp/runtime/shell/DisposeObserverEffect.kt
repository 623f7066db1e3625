package com.jp.runtime.shell

import com.jp.runtime.shell.internal.DisposableEffectResult
import com.jp.runtime.shell.internal.LifecycleOwner
import com.jp.runtime.shell.internal.TrackInfo

/**
 * Bound to one lifecycle owner and one observer; dispose removes exactly that observer from the
 * owner's lifecycle.
 */
class DisposeObserverEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: TrackInfo
) : DisposableEffectResult {
    // 释放时从生命周期移除观察者
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
