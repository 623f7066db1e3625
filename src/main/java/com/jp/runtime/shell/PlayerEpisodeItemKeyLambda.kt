/*
 * Adapts a per-episode key function to an index lookup into items.
 */
package com.jp.runtime.shell

fun PlayerEpisodeItemKeyLambda(
    items: List<ChromeEpisodeItem>,
    key: (ChromeEpisodeItem) -> Any,
): (Int) -> Any {
    return { index -> key(items[index]) }
}
