/*
 * Sends a download command through DownloadAdminBridge and builds a fallback snapshot when the
 * bridge returns null.
 */
package com.jp.runtime.shell

import org.json.JSONObject

internal suspend fun ShellActivity.downloadCommandSnapshot(params: JSONObject, action: String): JSONObject {
    // On fallback, "query" gets an idle page (offset 0, limit 200 unless given) and any other
    // action a rejection; blank ids are passed as null.
    return DownloadAdminBridge.INSTANCE.command(this, params) ?: if ((action != "query")) {
        rejectedDownloadSnapshot(params.optString("requestId").takeUnless { it.isBlank() })
    } else idleDownloadQuerySnapshot(requestId = params.optString("requestId").takeUnless { it.isBlank() }, contentId = params.optString("contentId").takeUnless { it.isBlank() }, offset = params.optInt("offset", 0), limit = params.optInt("limit", 200))
}
