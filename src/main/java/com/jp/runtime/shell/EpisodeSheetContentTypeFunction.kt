/*
 * Adapts a per-episode content-type lambda so it can be looked up by grid index.
 */
package com.jp.runtime.shell

class EpisodeSheetContentTypeFunction(
    private val contentType: (ChromeEpisodeItem) -> Any?,
    private val items: List<ChromeEpisodeItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
