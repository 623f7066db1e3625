/*
 * One cast route as shown in a list, with its selection state.
 */
package com.jp.runtime.shell

data class PlayerCastRouteItem(
    val id: String,
    val name: String,
    val selected: Boolean = false,
)
