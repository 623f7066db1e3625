/*
 * Carries the part key, activity class name, route and string extras for one launch.
 */
package com.jp.runtime.contract

data class RuntimeLaunchRequest(
    val partKey: String,
    val activityClassName: String,
    val route: String,
    val extras: Map<String, String> = emptyMap()
)
