/*
 * Clears the download and streaming media caches and pairs both results in one CacheAdminReply; a
 * null download result becomes {"ok": false}.
 */
package com.jp.runtime.shell

import com.jp.runtime.shell.internal.CacheAdminReply
import org.json.JSONObject

internal suspend fun ShellActivity.loadCacheAdmin(includeCompleted: Boolean): CacheAdminReply {
    return CacheAdminReply(DownloadAdminBridge.INSTANCE.clearCache(this, includeCompleted) ?: JSONObject().put("ok", false), StreamingMediaRuntime.clearCache(this))
}
