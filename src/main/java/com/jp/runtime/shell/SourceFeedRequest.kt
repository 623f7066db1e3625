/*
 * Fetches the source JsonObject through the encrypted API client. The suspend invoke wraps the
 * blocking static call so that coroutine cancellation interrupts the waiting thread.
 */
package com.jp.runtime.shell

import android.content.Context
import com.jp.runtime.web.RuntimeEncryptedApiClient
import kotlinx.coroutines.runInterruptible
import org.json.JSONObject

internal class SourceFeedRequest(
    private val appContext: Context,
    private val prefix: String,
    private val query: String
) {
    suspend operator fun invoke(): JSONObject? =
        runInterruptible { sourceRequest(appContext, prefix, query) }

    companion object {
        fun sourceRequest(appContext: Context, prefix: String, query: String): JSONObject? {
            // The query is appended verbatim: prefix "p" and query "?id=1" give "p/source?id=1".
            return RuntimeEncryptedApiClient.get(appContext, "$prefix/source" + query)
        }
    }
}
