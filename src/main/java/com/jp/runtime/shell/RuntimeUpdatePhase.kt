/*
 * Reads the runtime update phase; any exception yields an empty string instead.
 */
package com.jp.runtime.shell

internal suspend fun ShellActivity.runtimeUpdatePhase(): String {
    return runCatching { webRuntime.runtimeUpdateStatusSnapshot().optString("phase") }.getOrDefault("")
}
