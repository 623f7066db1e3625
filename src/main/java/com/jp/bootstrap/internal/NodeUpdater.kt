package com.jp.bootstrap.internal

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater

/** Updater.set on the node being composed, for lowered Java callers. */
object NodeUpdater {
    @JvmStatic
    fun <T, V> set(composer: Composer, block: T.(V) -> Unit, value: V) {
        Updater<T>(composer).set(value, block)
    }
}
