/*
 * Adapts a per-route contentType function to the index-based lookup into items.
 */
package com.jp.runtime.shell

fun PlayerCastItemContentTypeLambda(
    items: List<PlayerCastRouteItem>,
    contentType: (PlayerCastRouteItem) -> Any?,
): (Int) -> Any? {
    return { index -> contentType(items[index]) }
}
