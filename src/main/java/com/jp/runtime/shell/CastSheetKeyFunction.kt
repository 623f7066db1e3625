/*
 * Maps a lazy-list index to its route's key; the index must be within items.
 */
package com.jp.runtime.shell

/** [PlayerPortraitCastSheet] 投屏设备列表的 item key 函数。 */
class CastSheetKeyFunction(
    private val key: (PlayerCastRouteItem) -> Any,
    private val items: List<PlayerCastRouteItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
