/*
 * Disposal callback that forwards dispose to the held release's onDismissed handler.
 */
package com.jp.runtime.shell

import com.jp.bootstrap.internal.DisposeCallback

class EditorReleaseDisposable(
    private val editorRelease: DanmakuEditorRelease,
) : DisposeCallback {
    override fun dispose() {
        editorRelease.onDismissed()
    }
}
