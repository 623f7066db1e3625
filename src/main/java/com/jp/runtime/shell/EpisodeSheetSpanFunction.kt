package com.jp.runtime.shell

import com.jp.runtime.shell.internal.GridItemSpan
import com.jp.runtime.shell.internal.LazyGridItemSpanScope

class EpisodeSheetSpanFunction(
    private val span: (LazyGridItemSpanScope, ChromeEpisodeItem) -> GridItemSpan,
    private val items: List<ChromeEpisodeItem>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Lets the grid ask for a span by index, while the caller's span function receives the episode
     * itself.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
