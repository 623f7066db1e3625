package com.jp.bootstrap.internal

/** What MainActivity needs to know of one of the app's tasks. */
data class ResumeTaskSnapshot(
    val topActivity: String?,
    val baseActivity: String?,
    val isRunning: Boolean,
    val taskId: Int,
)
