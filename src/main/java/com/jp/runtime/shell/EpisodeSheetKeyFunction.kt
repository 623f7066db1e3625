/*
 * Looks up the episode by grid index and returns whatever key the supplied lambda derives from it.
 */
package com.jp.runtime.shell

/** [PlayerPortraitEpisodeSheet] 选集网格的 item key 函数。 */
class EpisodeSheetKeyFunction(
    private val key: (ChromeEpisodeItem) -> Any,
    private val items: List<ChromeEpisodeItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
