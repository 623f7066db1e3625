/*
 * Asks the given FocusRequester for focus from a suspending context.
 */
package com.jp.runtime.shell

import androidx.compose.ui.focus.FocusRequester

internal suspend fun restoreEditorFocus(focus: FocusRequester) {
    focus.requestFocus()
}
