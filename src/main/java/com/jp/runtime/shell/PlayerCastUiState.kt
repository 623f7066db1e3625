package com.jp.runtime.shell

/**
 * Defaults mean idle: not discovering, unconnected, no routes, no error.
 */
data class PlayerCastUiState(
    val discovering: Boolean = false,
    val connectedRouteName: String? = null,
    val routes: List<PlayerCastRouteItem> = emptyList(),
    val errorMessage: String? = null,
)
