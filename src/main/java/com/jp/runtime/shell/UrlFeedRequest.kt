/*
 * Loads text from a URL and parses it as a JsonArray through parsePlayerDanmakuComments.
 */
package com.jp.runtime.shell

import android.content.Context
import com.jp.bootstrap.internal.JsonArray
import kotlinx.coroutines.runInterruptible

internal class UrlFeedRequest(
    private val appContext: Context,
    private val url: String
) {
    suspend operator fun invoke(): List<*>? = runInterruptible {
        // Null text returns a null result straight away, without parsing.
        val text = apiText(appContext, url) ?: return@runInterruptible null
        parsePlayerDanmakuComments(JsonArray(text))
    }
}
