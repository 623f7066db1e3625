/*
 * Passes the given handle to FocusHandle.requestFocus from a suspending context.
 */
package com.jp.runtime.shell

import com.jp.bootstrap.internal.FocusHandle

internal suspend fun restoreEditorFocus(focus: FocusHandle) {
    FocusHandle.requestFocus(focus)
}
