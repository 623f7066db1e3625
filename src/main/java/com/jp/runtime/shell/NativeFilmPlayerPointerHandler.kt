package com.jp.runtime.shell

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import com.jp.runtime.shell.internal.IntStateDelegate
import com.jp.runtime.shell.internal.PointerInputScope
import com.jp.runtime.shell.internal.detectTapGestures

/**
 * Any tap on the surface counts as a retry request.
 */
internal class NativeFilmPlayerPointerHandler(
    private val retry: IntStateDelegate,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures {
            // Each tap yields a new value, so repeated taps are never collapsed.
            retry.intValue++
        }
    }
}
