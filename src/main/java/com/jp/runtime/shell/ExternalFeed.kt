/*
 * Resolves the given address with absoluteDanmakuUrl and passes the result to
 * fetchExternalPlayerDanmaku, returning the cues it reads.
 */
package com.jp.runtime.shell

import android.content.Context
import com.jp.runtime.shell.PlayerDanmakuContentKt.fetchExternalPlayerDanmaku
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 读取外部弹幕数据。
 */
internal class ExternalFeed(
    private val appContext: Context
) {
    /**
     * 将地址补全为绝对地址后读取。
     */
    suspend operator fun invoke(url: String): List<PlayerDanmakuCue> {
        val finalUrl = absoluteDanmakuUrl(appContext, url)
        // Unlike the other feeds, no dispatcher switch happens here.
        return suspendCancellableCoroutine { fetchExternalPlayerDanmaku(finalUrl, it) }
    }
}
