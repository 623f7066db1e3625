/*
 * Disposal callback that forwards dispose to the held release's onDismissed handler.
 */
package com.jp.runtime.shell

import androidx.compose.runtime.DisposableEffectResult

class EditorReleaseDisposable(
    private val editorRelease: DanmakuEditorRelease,
) : DisposableEffectResult {
    override fun dispose() {
        editorRelease.onDismissed()
    }
}
