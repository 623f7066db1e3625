/*
 * Makes Compose's LifecycleStartEffect callable as a static method from Java code, keyed on key1
 * so the effect starts over when the key changes.
 */
package com.jp.bootstrap.internal

import androidx.compose.runtime.Composable
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import androidx.lifecycle.compose.LocalLifecycleOwner

/** LifecycleStartEffect for lowered Java callers; a null owner means the local one. */
object LifecycleEffects {
    @JvmStatic
    @Composable
    fun startStopEffect(
        key1: Any?,
        lifecycleOwner: LifecycleOwner?,
        effects: LifecycleStartStopEffectScope.() -> LifecycleStopOrDisposeEffectResult,
    ) {
        // LocalLifecycleOwner.current is read during composition, so a null owner resolves to the
        // owner of the calling composition.
        LifecycleStartEffect(key1, lifecycleOwner = lifecycleOwner ?: LocalLifecycleOwner.current, effects = effects)
    }
}
