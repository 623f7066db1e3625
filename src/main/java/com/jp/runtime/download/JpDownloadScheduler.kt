/*
 * Keeps the download manager's running set in line with a persisted queue-pause flag and a
 * persisted, ordered list of explicitly resumed ids. Public pause, resume and remove calls update
 * that state, apply any immediate actions to the manager, then call requestReconcile. That posts
 * one coalesced reconcile pass onto a handler on the manager thread's looper. Each pass asks
 * selectDownloadAdmissions which entries may run, applies at most four stop-reason changes, and
 * reposts itself until nothing differs. Prefix operations instead drain two chunked work queues,
 * during which listener callbacks stop triggering reconciles.
 */
package com.jp.runtime.download

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.scheduler.Requirements
import com.jp.runtime.download.JpDownloadRollupKt.downloadPrefixValid
import com.jp.runtime.download.JpDownloadSchedulerKt.nextIdleStopReason
import com.jp.runtime.download.JpDownloadSchedulerKt.resumeShouldKeepTransferring
import com.jp.runtime.download.JpDownloadSchedulerKt.selectDownloadAdmissions

/**
 * Ordered, chunked control layer over the download manager. Resume ordering is
 * explicit and persisted.
 */
internal class JpDownloadScheduler(
    context: Context,
    private val manager: DownloadManager,
) : DownloadManager.Listener {
    private val appContext: Context = context.applicationContext
    private val prefs: SharedPreferences = context.getSharedPreferences("jp_download_admin", Context.MODE_PRIVATE)
    /**
     * Bound to the manager thread's looper, so every posted reconcile and drain step runs on that
     * thread, one after another.
     */
    private val handler = Handler(manager.applicationLooper)
    /**
     * mutableSetOf keeps insertion order, so removing then re-adding an id moves it to the end and
     * the set doubles as the resume order.
     */
    private val priorityIds = mutableSetOf<String>()
    /**
     * Immutable copy republished by persistPriorityIds, so explicitResumeOrder and holdsResume
     * read a stable set without touching priorityIds.
     */
    @Volatile private var prioritySnapshot: Set<String> = setOf()
    private var managerGateOpened = false
    /**
     * Nesting counter: requestReconcile only records a pending pass while this is above zero.
     */
    private var batchMutationDepth = 0
    private var reconcileAfterBatch = false
    private var reconcileScheduled = false
    /**
     * True while prefix chunks are being applied, which makes the listener callbacks skip their
     * per-download reconciles.
     */
    private var bulkDraining = false
    // Pending (id, stop reason) pairs applied in chunks.
    private val prefixStops = ArrayDeque<Pair<String, Int>>()
    private val prefixRemovals = ArrayDeque<String>()
    /**
     * Set by resumeAll and read by reconcile, which clears it only once a pass finds no action
     * left to apply.
     */
    private var resumeManualPauses = false

    val queuePaused: Boolean get() = prefs.getBoolean("queue_paused", false)

    fun explicitResumeOrder(): List<String> = prioritySnapshot.toList()

    fun holdsResume(id: String): Boolean = id in prioritySnapshot

    fun start() {
        // Restores the persisted resume order; if the manager is not ready yet, onInitialized
        // triggers the first reconcile.
        priorityIds.addAll(prefs.getStringSet(KEY_PRIORITY_IDS, setOf()).orEmpty())
        prioritySnapshot = priorityIds.toSet()
        manager.addListener(this)
        if (manager.isInitialized) requestReconcile()
    }

    fun beginBatchMutation() {
        batchMutationDepth += 1
    }

    fun endBatchMutation() {
        // An unmatched end is reported and ignored, so the depth never goes negative.
        if (batchMutationDepth <= 0) {
            error("download_batch_not_started")
        }
        batchMutationDepth -= 1
        // Only the outermost end fires the deferred pass: after two begins, the first end leaves
        // depth 1 and nothing runs.
        if (batchMutationDepth == 0 && reconcileAfterBatch) {
            reconcileAfterBatch = false
            requestReconcile()
        }
    }

    fun pauseAll() {
        persistQueuePaused(true)
        priorityIds.clear()
        persistPriorityIds()
        requestReconcile()
    }

    fun resumeAll() {
        persistQueuePaused(false)
        priorityIds.clear()
        persistPriorityIds()
        // Lets the next reconcile pass treat manually paused entries through nextIdleStopReason
        // with resume-all semantics.
        resumeManualPauses = true
        requestReconcile()
    }

    fun releaseQueuePause() {
        // Clears a persisted global pause before opening the gate so the following reconcile is
        // not run with queuePaused still true.
        if (queuePaused) persistQueuePaused(false)
        openTransferGate()
        requestReconcile()
    }

    /**
     * No prefix means every id in the store and in memory is a candidate.
     */
    fun removeMatching(withAssets: Boolean) = enqueueRemovals(prefix = null, stop3 = withAssets)

    fun pauseMany(ids: Collection<String>) {
        // Dropped from the explicit order first so reconcile does not prioritise them again.
        priorityIds.removeAll(ids.toSet())
        persistPriorityIds()
        ids.forEach { manager.setStopReason(it, 1) }
        requestReconcile()
    }

    fun resumeMany(ids: Collection<String>) {
        if (queuePaused) persistQueuePaused(false)
        openTransferGate()
        val byId = manager.currentDownloads.associateBy { it.request.id }
        ids.forEach { id ->
            val entry = byId[id]
            // Such entries are left untouched and keep their place in the resume order.
            if (entry != null && resumeShouldKeepTransferring(entry.stopReason)) return@forEach
            // Remove then add moves an already listed id to the end: resuming a then b then a
            // again gives the order b, a.
            priorityIds.remove(id)
            priorityIds.add(id)
            manager.setStopReason(id, 2)
        }
        persistPriorityIds()
        requestReconcile()
    }

    fun pauseOne(id: String) {
        priorityIds.remove(id)
        persistPriorityIds()
        manager.setStopReason(id, 1)
        requestReconcile()
    }

    fun resumeOne(id: String) {
        val entry = manager.currentDownloads.firstOrNull { it.request.id == id }
        if (entry != null && resumeShouldKeepTransferring(entry.stopReason)) return
        priorityIds.remove(id)
        priorityIds.add(id)
        persistPriorityIds()
        manager.setStopReason(id, 2)
        requestReconcile()
    }

    fun resumePrefix(prefix: String) {
        if (!downloadPrefixValid(prefix)) {
            throw IllegalArgumentException("download_prefix_invalid")
        }
        if (queuePaused) persistQueuePaused(false)
        openTransferGate()
        for (entry in manager.currentDownloads) {
            val id = entry.request.id
            // Entries in state 3 are never touched by prefix operations.
            if (!id.startsWith(prefix) || entry.state == 3) continue
            priorityIds.remove(id)
            // State 4 entries are handed back to the manager as a new enqueue of the same request
            // instead of getting a stop-reason change.
            if (entry.state == 4) {
                manager.addDownload(entry.request)
            } else if (entry.stopReason != 2) {
                // Queued rather than applied here so large prefixes are spread over several
                // handler turns.
                prefixStops.addLast(id to 2)
            }
        }
        persistPriorityIds()
        drainPrefixStops()
    }

    fun pausePrefix(prefix: String) {
        if (!downloadPrefixValid(prefix)) {
            throw IllegalArgumentException("download_prefix_invalid")
        }
        for (entry in manager.currentDownloads) {
            val id = entry.request.id
            if (!id.startsWith(prefix) || entry.state == 3) continue
            // Entries already carrying stop reason 1 are skipped, so they are neither queued nor
            // removed from the resume order.
            if (entry.stopReason == 1) continue
            priorityIds.remove(id)
            prefixStops.addLast(id to 1)
        }
        persistPriorityIds()
        drainPrefixStops()
    }

    fun removePrefix(prefix: String, withAssets: Boolean? = null) {
        if (!downloadPrefixValid(prefix)) {
            throw IllegalArgumentException("download_prefix_invalid")
        }
        enqueueRemovals(prefix, withAssets)
    }

    private fun openTransferGate() {
        managerGateOpened = true
        // Does nothing to the manager unless its downloads are paused; otherwise it resumes them.
        if (manager.downloadsPaused) manager.resumeDownloads()
    }

    fun addQueued(request: DownloadRequest) {
        if (queuePaused) persistQueuePaused(false)
        openTransferGate()
        manager.addDownload(request)
        requestReconcile()
    }

    fun requestReconcile() {
        if (batchMutationDepth > 0) { reconcileAfterBatch = true; return }
        // Coalesces bursts: any number of requests before the posted pass runs yield a single
        // reconcile.
        if (reconcileScheduled) return
        reconcileScheduled = true
        // If the post is refused, the flag is reset so a later request can try again.
        if (!handler.post(::reconcile)) reconcileScheduled = false
    }

    private fun reconcile() {
        reconcileScheduled = false
        // Captured once so the whole pass uses one value even if resumeAll runs again meanwhile.
        val resumeAllReconcile = resumeManualPauses
        val activeEntries = manager.currentDownloads
            .filter { it.state != 3 && it.state != 4 && it.state != 5 }
        val byId = activeEntries.associateBy { it.request.id }
        // Forgets ids whose entries are no longer in a running state, so the resume order only
        // names active downloads.
        priorityIds.retainAll(byId.keys)
        val admission = selectDownloadAdmissions(
            activeEntries.map { DownloadAdmission(it.request.id, it.stopReason, it.startTimeMs) },
            queuePaused,
            resumeAllReconcile,
            priorityIds.toList(),
            manager.maxParallelDownloads,
        )
        val actions = mutableListOf<Pair<String, Int>>()
        // Admitted entries that are still stopped get their stop reason cleared.
        actions += admission
            .filter { id -> (byId[id] ?: return@filter false).stopReason != 0 }
            .map { it to 0 }
        // Entries left out of admission are moved to whatever nextIdleStopReason gives for their
        // current stop reason.
        activeEntries.forEach { entry ->
            val id = entry.request.id
            if (id !in admission) {
                val desired = nextIdleStopReason(resumeAllReconcile, entry.stopReason)
                if (entry.stopReason != desired) {
                    actions += id to desired
                }
            }
        }
        if (actions.isNotEmpty()) {
            // At most four actions per pass: with ten differences, passes apply 4, 4 and 2, then a
            // fourth pass finds nothing left and finishes.
            actions.take(RECONCILE_CHUNK_SIZE).forEach { manager.setStopReason(it.first, it.second) }
            scheduleNextChunk()
            return
        }
        // Reached only when nothing differs, so resume-all state survives across all the chunked
        // passes.
        resumeManualPauses = false
        persistPriorityIds()
        openTransferGate()
        warmUpcoming(activeEntries, admission)
    }

    private fun scheduleNextChunk() {
        if (reconcileScheduled) return
        reconcileScheduled = true
        // Waits 16 ms between chunks so the manager's own updates can arrive before the next
        // comparison.
        if (!handler.postDelayed({
                reconcileScheduled = false
                reconcile()
            }, RECONCILE_CHUNK_DELAY_MS)) reconcileScheduled = false
    }

    private fun enqueueRemovals(prefix: String?, stop3: Boolean?) {
        val ids = LinkedHashSet<String>()
        // stop3 == true keeps only completed downloads, false skips them, null takes all.
        fun include(id: String, state: Int) {
            if (prefix != null && !id.startsWith(prefix)) return
            if (stop3 == true && state != 3) return
            if (stop3 == false && state == 3) return
            ids.add(id)
        }
        // Store rows are read first and in-memory entries second; the LinkedHashSet drops ids seen
        // twice and keeps first-seen order.
        manager.downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) {
                val entry = cursor.download
                include(entry.request.id, entry.state)
            }
        }
        for (entry in manager.currentDownloads) include(entry.request.id, entry.state)
        // Removed ids leave the resume order before any removal is applied.
        priorityIds.removeAll(ids)
        persistPriorityIds()
        ids.forEach(prefixRemovals::addLast)
        drainPrefixRemovals()
    }

    /**
     * Warms access for the entries admission may start next: completed and
     * removing entries are skipped, manually paused ones unless admitted.
     */
    private fun warmUpcoming(activeEntries: List<Download>, admission: Set<String>) {
        // Entries with stop reason 0 sort first, then older start times; with two admitted ids, at
        // most five entries are warmed.
        activeEntries
            .asSequence()
            .filter { it.state != 3 && it.state != 5 }
            .filter { it.stopReason != 1 || it.request.id in admission }
            .sortedWith(compareBy<Download>({ it.stopReason != 0 }, { it.startTimeMs }))
            .take(admission.size + 3)
            .forEach { download ->
                JpDownloadAccessWarmup.warm(appContext, download.request)
            }
    }

    private fun persistQueuePaused(paused: Boolean) {
        // commit writes synchronously and reports failure, unlike the apply used for the resume
        // order.
        if (!prefs.edit().putBoolean("queue_paused", paused).commit()) {
            error("download_queue_state_persist_failed")
        }
    }

    private fun persistPriorityIds() {
        val snapshot = priorityIds.toSet()
        prioritySnapshot = snapshot
        prefs.edit().putStringSet(KEY_PRIORITY_IDS, snapshot).apply()
    }

    override fun onInitialized(downloadManager: DownloadManager) = requestReconcile()
    override fun onIdle(downloadManager: DownloadManager) {}
    override fun onWaitingForRequirementsChanged(downloadManager: DownloadManager, waitingForRequirements: Boolean) {}
    override fun onRequirementsStateChanged(downloadManager: DownloadManager, requirements: Requirements, notMetRequirements: Int) {}
    override fun onDownloadsPausedChanged(downloadManager: DownloadManager, downloadsPaused: Boolean) {}

    override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
        // Entries reaching state 3 or 4 leave the resume order, and it is persisted only if one
        // was actually removed.
        if (download.state == 3 || download.state == 4) {
            if (priorityIds.remove(download.request.id)) persistPriorityIds()
        }
        // Suppressed while bulk draining, because the drain requests one reconcile when both
        // queues are empty.
        if (!bulkDraining && JpDownloadProgress.INSTANCE.needsAdmissionReconcile(download.state)) {
            requestReconcile()
        }
    }

    override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
        if (priorityIds.remove(download.request.id)) persistPriorityIds()
        if (!bulkDraining) requestReconcile()
    }

    private fun drainPrefixStops() {
        // An empty stop queue only finishes the bulk phase when no removals remain either.
        if (prefixStops.isEmpty()) {
            if (prefixRemovals.isEmpty()) {
                bulkDraining = false
                requestReconcile()
            }
            return
        }
        bulkDraining = true
        repeat(RECONCILE_CHUNK_SIZE) {
            prefixStops.removeFirstOrNull()?.let { manager.setStopReason(it.first, it.second) }
        }
        if (prefixStops.isEmpty() && prefixRemovals.isEmpty()) {
            bulkDraining = false
            requestReconcile()
        }
        else if (!handler.postDelayed(::drainPrefixWork, RECONCILE_CHUNK_DELAY_MS)) {
            bulkDraining = false
        }
    }

    private fun drainPrefixRemovals() {
        // Removals drain before stops, and drainPrefixWork keeps that order for later chunks.
        if (prefixRemovals.isEmpty()) { drainPrefixStops(); return }
        bulkDraining = true
        repeat(RECONCILE_CHUNK_SIZE) {
            // Up to four removals per chunk, 16 ms apart, so nine ids take three chunks.
            prefixRemovals.removeFirstOrNull()?.let(manager::removeDownload)
        }
        if (prefixRemovals.isEmpty() && prefixStops.isEmpty()) {
            bulkDraining = false
            requestReconcile()
        } else if (!handler.postDelayed(::drainPrefixWork, RECONCILE_CHUNK_DELAY_MS)) {
            bulkDraining = false
        }
    }

    private fun drainPrefixWork() { if (!prefixRemovals.isEmpty()) drainPrefixRemovals() else drainPrefixStops() }

    private companion object {
        const val RECONCILE_CHUNK_DELAY_MS = 16L
        const val RECONCILE_CHUNK_SIZE = 4
        const val KEY_PRIORITY_IDS = "priority_resume_ids_v1"
    }
}
