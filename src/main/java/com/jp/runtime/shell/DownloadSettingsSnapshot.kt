/*
 * Reads or updates download settings through DownloadAdminBridge and adds the streaming media
 * cache size to any reported cache_bytes.
 */
package com.jp.runtime.shell

import org.json.JSONObject

internal suspend fun ShellActivity.downloadSettingsSnapshot(action: String, params: JSONObject): JSONObject {
    // Only "get" and "update" reach the bridge; other actions, or a null bridge reply, give {"ok":
    // false}. Absent wifiOnly or maxParallel keys are passed as null, leaving those settings out
    // of the update.
    return (if ((action == "get")) DownloadAdminBridge.INSTANCE.settings(this) else if ((action == "update")) DownloadAdminBridge.INSTANCE.updateSettings(this, if(params.has("wifiOnly")) params.getBoolean("wifiOnly") else null, if(params.has("maxParallel")) params.getInt("maxParallel") else null) else null)?.also { value ->
        // Reported cache size also counts the streaming media cache.
        if (value.has("cache_bytes")) {
            value.put("cache_bytes", value.optLong("cache_bytes", 0L) + StreamingMediaRuntime.refreshCacheBytes())
        }
    } ?: JSONObject().put("ok", false)
}
