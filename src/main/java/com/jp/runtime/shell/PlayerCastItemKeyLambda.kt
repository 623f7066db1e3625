/*
 * Adapts a per-route key function to an index lookup into items.
 */
package com.jp.runtime.shell

fun PlayerCastItemKeyLambda(
    items: List<PlayerCastRouteItem>,
    key: (PlayerCastRouteItem) -> Any,
): (Int) -> Any {
    return { index -> key(items[index]) }
}
