/*
 * Runs UrlFeedRequest on the IO dispatcher for the given URL and returns its parsed list or null.
 */
package com.jp.runtime.shell

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 构建指定 URL 的弹幕列表数据。
 */
internal class UrlFeed(private val appContext: Context) {
    /**
     * 在 IO 线程读取指定 URL。
     */
    suspend operator fun invoke(url: String): List<PlayerDanmakuCue>? = withContext(Dispatchers.IO) {
        UrlFeedRequest(appContext, url).invoke()
    }
}
