/*
 * Turns polled download or export status into dispatch decisions. fingerprint flattens a
 * StatusPayload into a '|'-joined string, shouldDispatch compares the previous and next
 * fingerprints to drop repeats and rate-limit other changes, and isTerminal matches a state
 * against the fixed finished set.
 */
package com.jp.runtime.shell

import com.jp.bootstrap.internal.StatusPayload

object DownloadExportPoll {
    const val POLL_INTERVAL_MS: Long = 400L
    const val MIN_PERCENT_INTERVAL_MS: Long = 800L

    private val TERMINAL_STATES =
        setOf("completed", "failed", "idle", "cancelled", "permission_denied")

    // Leading field of a fingerprint, up to the first '|'.
    private fun core(message: String): String {
        val sep = message.indexOf('|')
        return if (sep > 0) message.substring(0, sep) else message
    }

    fun fingerprint(m: StatusPayload): String {
        val ok = if (m.optBoolean("ok", true)) 1 else 0
        val state = m.optString("state", "")
        val index = m.optInt(0, "index")
        val total = m.optInt(0, "total")
        val saved = m.optInt(0, "saved")
        val failed = m.optInt(0, "failed")
        // Fractions become clamped whole percents: 0.456 gives 45, and 1.2 gives 100.
        val progress = (m.optDouble("progress", 0.0) * 100).toInt().coerceIn(0, 100)
        val itemProgress = (m.optDouble("item_progress", 0.0) * 100).toInt().coerceIn(0, 100)
        val title = m.optString("item_title", "")
        return "$ok|$state|$index|$total|$saved|$failed|$title|$progress:$itemProgress"
    }

    fun isTerminal(state: String): Boolean = state in TERMINAL_STATES

    fun shouldDispatch(
        previousFingerprint: String,
        nextFingerprint: String,
        previousNotifyAtMs: Long,
        nowMs: Long,
        minPercentIntervalMs: Long = MIN_PERCENT_INTERVAL_MS
    ): Boolean {
        if (nextFingerprint == previousFingerprint) {
            return false
        }
        if (previousFingerprint.isEmpty()) {
            return true
        }
        // core() keeps the text before the first '|', which is only the ok flag, so a change in ok
        // dispatches at once.
        if (core(previousFingerprint) != core(nextFingerprint)) {
            return true
        }
        // Any other change waits out the interval: with the 800 ms default, a change 500 ms after
        // the last notify is held back, and one at 800 ms is sent.
        return nowMs - previousNotifyAtMs >= minPercentIntervalMs
    }
}
