/*
 * Adapts a per-episode contentType function to an index lookup into items.
 */
package com.jp.runtime.shell

fun PlayerEpisodeItemContentTypeLambda(
    items: List<ChromeEpisodeItem>,
    contentType: (ChromeEpisodeItem) -> Any?,
): (Int) -> Any? {
    return { index -> contentType(items[index]) }
}
