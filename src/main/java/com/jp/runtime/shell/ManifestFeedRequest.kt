/*
 * Fetches the manifest JsonObject through the encrypted API client. The suspend invoke wraps the
 * blocking static call so that coroutine cancellation interrupts the waiting thread.
 */
package com.jp.runtime.shell

import android.content.Context
import com.jp.runtime.web.RuntimeEncryptedApiClient
import kotlinx.coroutines.runInterruptible
import org.json.JSONObject

internal class ManifestFeedRequest(
    private val appContext: Context,
    private val prefix: String,
    private val query: String
) {
    suspend operator fun invoke(): JSONObject? =
        runInterruptible { manifestRequest(appContext, prefix, query) }

    companion object {
        fun manifestRequest(appContext: Context, prefix: String, query: String): JSONObject? {
            // The query is appended verbatim: prefix "p" and query "?v=2" give "p/manifest?v=2".
            return RuntimeEncryptedApiClient.get(appContext, "$prefix/manifest" + query)
        }
    }
}
