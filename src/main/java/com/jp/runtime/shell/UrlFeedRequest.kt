/*
 * Loads text from a URL and parses it as a JsonArray through parsePlayerDanmakuComments.
 */
package com.jp.runtime.shell

import android.content.Context
import com.jp.runtime.shell.PlayerDanmakuContentKt.parsePlayerDanmakuComments
import kotlinx.coroutines.runInterruptible
import org.json.JSONArray

internal class UrlFeedRequest(
    private val appContext: Context,
    private val url: String
) {
    suspend operator fun invoke(): List<PlayerDanmakuCue>? = runInterruptible {
        // Null text returns a null result straight away, without parsing.
        val text = apiText(appContext, url) ?: return@runInterruptible null
        parsePlayerDanmakuComments(JSONArray(text))
    }
}
