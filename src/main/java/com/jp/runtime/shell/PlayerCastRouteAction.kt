/*
 * Builds a click callback that passes the route's id to onSelectRoute.
 */
package com.jp.runtime.shell

internal fun PlayerCastRouteAction(
    onSelectRoute: (String) -> Unit,
    route: PlayerCastRouteItem,
): () -> Unit {
    return { onSelectRoute(route.id) }
}
