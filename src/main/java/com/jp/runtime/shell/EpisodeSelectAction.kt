/*
 * Wraps one episode and its handler as a no-argument callback that forwards that episode.
 */
package com.jp.runtime.shell

internal class EpisodeSelectAction(
    private val onSelect: (ChromeEpisodeItem) -> Unit,
    private val episode: ChromeEpisodeItem
) : () -> Unit {
    override fun invoke() = onSelect(episode)
}
