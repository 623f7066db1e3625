package com.jp.bootstrap.internal

import com.jp.runtime.contract.WebRuntimeHealthProof
import com.jp.runtime.contract.WebRuntimeIdentity
import java.io.File
import java.util.concurrent.TimeUnit

private const val HEALTH_PROOF_RETRY_MS = 5_000L

/**
 * Reads the web health proof of the launched pending release, up to [attempts] times: a healthy
 * proof confirms the release when it is still pending under [assignment]; a failure proof counts as
 * a core failure of the release.
 */
class RuntimeUpdaterTask(
    private val runtime: RuntimeUpdate,
    private val identity: WebRuntimeIdentity,
    private val assignment: PendingAssignment,
    private val attempts: Int,
) : Runnable {
    override fun run() {
        val signal = WebRuntimeHealthProof.read(File(identity.healthProofPath), identity.releaseSetId, identity.bundleVersion)
        val slots = runtime.releaseSlots
        when {
            signal == null -> if (attempts > 1) {
                runtime.executor.schedule(
                    RuntimeUpdaterTask(runtime, identity, assignment, attempts - 1),
                    HEALTH_PROOF_RETRY_MS,
                    TimeUnit.MILLISECONDS,
                )
            }
            signal.status == WebRuntimeHealthProof.Status.HEALTHY -> {
                val state = slots.state()
                if (state.pending?.releaseSetId == identity.releaseSetId &&
                    state.pending.slot == assignment.slot &&
                    (state.pendingAssignmentId ?: assignment.assignmentId) == assignment.assignmentId
                ) {
                    slots.confirmHealthy()
                }
            }
            else -> slots.recordCoreFailure(identity.releaseSetId, signal.failureCode!!)
        }
    }
}
