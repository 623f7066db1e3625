/*
 * Resolves a grid index to its episode before asking the supplied lambda for a span, so span rules
 * are written per episode; the scope is passed through unchanged.
 */
package com.jp.runtime.shell

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class EpisodeSheetSpanFunction(
    private val span: (LazyGridItemSpanScope, ChromeEpisodeItem) -> GridItemSpan,
    private val items: List<ChromeEpisodeItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
