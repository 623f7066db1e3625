/*
 * Adapts a per-route content-type lambda so it can be looked up by list index.
 */
package com.jp.runtime.shell

class CastSheetContentTypeFunction(
    private val contentType: (PlayerCastRouteItem) -> Any?,
    private val items: List<PlayerCastRouteItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
