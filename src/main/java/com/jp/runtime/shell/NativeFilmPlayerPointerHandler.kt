/*
 * Counts taps on the pointer-input area: every tap detected there increments the shared retry
 * counter by one, and detection keeps looping until the input scope is cancelled.
 */
package com.jp.runtime.shell

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.PointerInputScope

internal class NativeFilmPlayerPointerHandler(
    private val retry: MutableIntState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures {
            retry.intValue++
        }
    }
}
