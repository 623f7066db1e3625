package com.jp.runtime.shell.internal

import androidx.compose.runtime.MutableState

/** Compose's mutableStateOf with its default (structural equality) policy, for Java callers. */
object ComposeStateFactory {
    @JvmStatic
    fun <T> mutableStateOf(value: T): MutableState<T> = androidx.compose.runtime.mutableStateOf(value)
}
