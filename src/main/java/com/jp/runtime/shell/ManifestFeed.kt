/*
 * Moves the manifest request onto the IO dispatcher and returns its JsonObject or null.
 */
package com.jp.runtime.shell

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 构建清单信息。
 */
internal class ManifestFeed(
    private val appContext: Context,
    private val prefix: String,
    private val query: String
) {
    /**
     * 在 IO 线程读取清单信息。
     */
    suspend operator fun invoke(): JSONObject? = withContext(Dispatchers.IO) {
        // runInterruptible keeps the current dispatcher, so this switch keeps the blocking fetch
        // off the caller's thread.
        ManifestFeedRequest(appContext, prefix, query).invoke()
    }
}
