package com.jp.bootstrap.internal

import android.os.Handler
import android.os.Looper
import com.jp.release.CoreFailureDecision

/**
 * Records a core launch failure of a release (repeated or immediate failures of a pending release
 * roll it back) and hands the decision to [onDecision] on the main thread.
 */
class CoreFailureReportTask(
    private val runtime: RuntimeUpdate,
    private val releaseSetId: String,
    private val failureCode: String,
    private val immediate: Boolean,
    private val onDecision: (CoreFailureDecision) -> Unit,
) : Runnable {
    override fun run() {
        val decision = runtime.releaseSlots.recordCoreFailure(releaseSetId, failureCode, immediate)
        Handler(Looper.getMainLooper()).post { onDecision(decision) }
    }
}
