package com.jp.runtime.shell.internal

import androidx.compose.runtime.ScopeUpdateScope

/** Re-runs a lowered composable: the composer calls [invoke] when its scope recomposes. */
fun interface RecomposeBlock {
    fun invoke(composer: ComposeScope, changed: Int)
}

/** The real restart scope; the lowered code sets [block] right after it gets it. */
class RestartScope(scope: ScopeUpdateScope) {
    @JvmField var block: RecomposeBlock? = null

    init {
        scope.updateScope { composer, changed -> block?.invoke(ActiveComposer(composer), changed) }
    }
}
