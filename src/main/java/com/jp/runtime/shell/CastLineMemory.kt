/*
 * Stores, per trimmed provider id, the last chosen Cast line key in private shared preferences and
 * reads it back, treating blank ids or stored values as absent.
 */
package com.jp.runtime.shell

import android.content.Context

// 按片源 id 在本地偏好里记住选过的 Cast 线路 key，供弹窗预选。
object CastLineMemory {
    private const val PREFS = "jp-cast-lines"

    fun preferredKey(context: Context, providerId: String?): String? {
        val pid = providerId?.trim().orEmpty()
        if (pid.isEmpty()) return null
        return context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(pid, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    fun remember(context: Context, providerId: String?, chosenKey: String, lineName: String) {
        // Id and key are both trimmed, and a blank one makes remember() do nothing, so it never
        // stores a blank entry.
        val pid = providerId?.trim().orEmpty()
        val key = chosenKey.trim()
        if (pid.isEmpty() || key.isEmpty()) return

        // Excluded lines are never remembered.
        if (isCastExcludedLine(lineName)) return

        context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(pid, key)
            .apply()
    }
}
