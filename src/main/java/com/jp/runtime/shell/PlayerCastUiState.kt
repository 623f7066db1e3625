package com.jp.runtime.shell

import org.json.JSONArray
import org.json.JSONObject

/**
 * Defaults mean idle: not discovering, unconnected, no routes, no error.
 */
data class PlayerCastUiState(
    val discovering: Boolean = false,
    val connectedRouteName: String? = null,
    val routes: List<PlayerCastRouteItem> = emptyList(),
    val errorMessage: String? = null,
)

/**
 * The cast rows of a castingState snapshot (CastingGateway's results and updates): its routes, the
 * selected one marked, the selected route's name as the connected device, and the error message.
 */
internal fun playerCastUiState(state: JSONObject): PlayerCastUiState {
    val route = state.optJSONObject("route")
    val routes = state.optJSONArray("routes") ?: JSONArray()
    return PlayerCastUiState(
        discovering = state.optBoolean("discovering"),
        connectedRouteName = route?.optString("name"),
        routes = List(routes.length()) { index ->
            val item = routes.getJSONObject(index)
            PlayerCastRouteItem(item.getString("id"), item.getString("name"), item.getString("id") == route?.optString("id"))
        },
        errorMessage = state.optJSONObject("error")?.optString("message"),
    )
}
