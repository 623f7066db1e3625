/*
 * Tracks active, previous and pending slots, core-failure counters and a quarantine list, and
 * rejects any inconsistent combination at construction.
 */
package com.jp.release

import java.util.UUID

data class SlotState(
    val active: SlotRef?,
    val previous: SlotRef?,
    val pending: SlotRef?,
    val consecutiveCoreFailures: Int,
    val lastCoreFailureCode: String?,
    val highestAcceptedVersion: Long,
    val quarantined: List<QuarantinedRelease>,
    /** Only set while a pending slot exists. */
    val pendingAssignmentId: UUID? = null,
) {
    init {
        require(consecutiveCoreFailures >= 0)
        // A failure count and failure code come together: a count of 0 needs a null code, and a
        // count of 2 needs a code.
        require((consecutiveCoreFailures == 0) == (lastCoreFailureCode == null))
        require(lastCoreFailureCode == null || lastCoreFailureCode.matches(Regex("[a-z0-9._-]{1,64}")))
        require(highestAcceptedVersion >= 0L)
        // A pending slot must also be the active one, and failures are only counted while it
        // exists.
        require(pending == null || pending == active)
        require(pending != null || pendingAssignmentId == null)
        require(pending != null || consecutiveCoreFailures == 0)
        require(listOfNotNull(active, previous, pending).all { it.version <= highestAcceptedVersion })
        require(quarantined.size <= 32)
        // Each release set id may be quarantined once, and the pending release may not be
        // quarantined.
        val deduped = quarantined.distinctBy { it.releaseSetId }
        require(deduped.size == quarantined.size)
        require(pending == null || quarantined.none { it.releaseSetId == pending.releaseSetId })
    }
}
