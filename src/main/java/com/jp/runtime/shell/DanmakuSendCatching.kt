/*
 * Posts a danmaku through sendPlayerDanmaku, unpacking the selection pair into its first and
 * second arguments, while runCatching turns any thrown exception into a failed Result.
 */
package com.jp.runtime.shell

import android.content.Context

internal suspend fun sendDanmakuCatching(
    context: Context,
    selection: Pair<Long, String?>,
    episode: Int,
    text: String,
    at: Int,
    mode: String,
    color: String,
): Result<Unit> = runCatching {
    sendPlayerDanmaku(
        context,
        selection.first,
        episode,
        selection.second,
        text,
        at,
        mode,
        color,
    )
}
