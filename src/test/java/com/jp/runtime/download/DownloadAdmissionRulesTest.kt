/*
 * Tests the scheduler's selection functions on fixed rows: which downloads get slots, the queue
 * positions shown and the stop reason given to those left out.
 */
package com.jp.runtime.download

import com.jp.runtime.download.JpDownloadSchedulerKt.nextIdleStopReason
import com.jp.runtime.download.JpDownloadSchedulerKt.selectDownloadAdmissions
import com.jp.runtime.download.JpDownloadSchedulerKt.selectQueuePositions
import org.junit.Assert.assertEquals
import org.junit.Test

/** The scheduler's admission and ordering rules (stop reasons: 0 running, 1 paused by the user, 2 queued). */
class DownloadAdmissionRulesTest {
    /**
     * Each row holds an id, a stop reason and a third value; running rows come in ascending order
     * of that value, so d (20) precedes a (30).
     */
    private val rows = listOf(
        DownloadAdmission("a", 0, 30),
        DownloadAdmission("b", 2, 10),
        DownloadAdmission("c", 1, 0),
        DownloadAdmission("d", 0, 20),
    )

    @Test
    fun runningDownloadsKeepTheirSlotsOldestFirstAndUserPausesStayOut() {
        // A limit of 2 admits the two running rows, 3 adds queued b, and 9 admits no more, because
        // c is paused by the user.
        assertEquals(listOf("d", "a"), selectDownloadAdmissions(rows, false, false, emptyList(), 2).toList())
        assertEquals(listOf("d", "a", "b"), selectDownloadAdmissions(rows, false, false, emptyList(), 3).toList())
        assertEquals(listOf("d", "a", "b"), selectDownloadAdmissions(rows, false, false, emptyList(), 9).toList())
        // A limit below one still admits one download.
        assertEquals(listOf("d"), selectDownloadAdmissions(rows, false, false, emptyList(), 0).toList())
        // Resume-all lets user-paused downloads back in, after the running ones.
        assertEquals(listOf("d", "a", "c"), selectDownloadAdmissions(rows, false, true, emptyList(), 3).toList())
    }

    @Test
    fun aPausedQueueAdmitsOnlyExplicitlyResumedDownloadsInResumeOrder() {
        // With the queue paused and nothing resumed, nothing is admitted.
        assertEquals(emptyList<String>(), selectDownloadAdmissions(rows, true, false, emptyList(), 3).toList())
        // Running a comes first, then the resumed c and b in resume order, while the unknown id is
        // skipped.
        assertEquals(listOf("a", "c", "b"), selectDownloadAdmissions(rows, true, false, listOf("c", "b", "a", "gone"), 3).toList())
        // With a limit of one, only running a fits.
        assertEquals(listOf("a"), selectDownloadAdmissions(rows, true, false, listOf("c", "b", "a"), 1).toList())
    }

    @Test
    fun queuePositionsFollowTheAdmissionOrder() {
        // Positions number the admitted order from one, and user-paused c gets none.
        assertEquals(mapOf("d" to 1, "a" to 2, "b" to 3), selectQueuePositions(rows, false, emptyList()))
        // Under a paused queue, only resumed ids present in the rows get positions, in resume
        // order; x is skipped.
        assertEquals(mapOf("c" to 1, "a" to 2), selectQueuePositions(rows, true, listOf("c", "x", "a")))
    }

    @Test
    fun leftOutDownloadsWaitQueuedUnlessTheUserPausedThem() {
        // With the flag false a user pause (1) is kept; with the flag true, or for a running (0)
        // or queued (2) row, the reason becomes queued (2).
        assertEquals(1, nextIdleStopReason(false, 1))
        assertEquals(2, nextIdleStopReason(true, 1))
        assertEquals(2, nextIdleStopReason(false, 0))
        assertEquals(2, nextIdleStopReason(false, 2))
    }
}
