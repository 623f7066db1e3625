package com.jp.runtime.shorts

import android.content.Context

/**
 * Works watched for a while (see ShortsRepository.markMeaningfullyWatched), newest first, at most
 * [MAX_WORKS]. The recommended feed leaves them out.
 */
class ShortSeenStore(context: Context) {
    private val preferences = context.getSharedPreferences("jp_shorts_seen", Context.MODE_PRIVATE)

    fun recentWorkIds(): List<Long> =
        preferences.getString(KEY_WORK_IDS, null).orEmpty().split(',').mapNotNull(String::toLongOrNull)

    fun mark(workId: Long) {
        val ids = (listOf(workId) + recentWorkIds().filter { it != workId }).take(MAX_WORKS)
        preferences.edit().putString(KEY_WORK_IDS, ids.joinToString(",")).apply()
    }

    private companion object {
        const val KEY_WORK_IDS = "work_ids"
        const val MAX_WORKS = 50
    }
}
