package com.jp.runtime.shell

/**
 * Passes the whole captured episode, not just an id, to the callback.
 */
internal fun EpisodeSelectAction(
    onSelect: (ChromeEpisodeItem) -> Unit,
    episode: ChromeEpisodeItem,
): () -> Unit {
    return { onSelect(episode) }
}
