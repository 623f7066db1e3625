/*
 * Turns a raw download state string into a display label and status flags. selectionPriority ranks
 * a state: completed is 3, busy is 2, retryable is 1, and anything else is 0.
 */
package com.jp.runtime.shell

data class PlayerDownloadUiState(
    val contentId: String,
    val state: String,
    val percent: Int?,
    val episodeIndex: Int?,
    val updateTimeMs: Long,
) {
    /**
     * "completed" and "complete" share one label, and any state not listed here gets the default
     * label.
     */
    val label: String
        get() = when (state) {
            "completed", "complete" -> "已下载"
            "downloading" -> percent?.takeIf { it > 0 }?.let { "$it%" } ?: "下载中"
            "queued" -> "等待下载"
            "waiting_network" -> "等待网络"
            "waiting_wifi" -> "等待 Wi-Fi"
            "paused" -> "继续下载"
            "restarting" -> "继续中"
            "failed" -> "重试"
            "removing" -> "删除中"
            else -> "下载"
        }

    val isComplete: Boolean
        get() = state == "completed" || state == "complete"

    val isBusy: Boolean
        get() = state in arrayOf("queued", "downloading", "restarting", "waiting_network", "waiting_wifi", "removing")

    val isRetryable: Boolean
        get() = state == "failed" || state == "paused"

    val selectionPriority: Int
        get() = when {
            isComplete -> 3
            isBusy -> 2
            isRetryable -> 1
            else -> 0
        }
}
