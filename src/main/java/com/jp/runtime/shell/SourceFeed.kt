/*
 * Moves the source request onto the IO dispatcher and returns its JsonObject or null.
 */
package com.jp.runtime.shell

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 构建源信息。
 */
internal class SourceFeed(
    private val appContext: Context,
    private val prefix: String,
    private val query: String
) {
    /**
     * 在 IO 线程读取源信息。
     */
    suspend operator fun invoke(): JSONObject? = withContext(Dispatchers.IO) {
        // Each call builds a fresh request, so nothing is cached between calls.
        SourceFeedRequest(appContext, prefix, query).invoke()
    }
}
