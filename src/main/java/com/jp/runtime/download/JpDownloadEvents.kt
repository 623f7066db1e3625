/*
 * Turns download-manager callbacks into JSON snapshots that are broadcast only to this app's own
 * package, and holds a data-sync keep-alive while any download is queued, downloading or
 * restarting. ensureStarted registers the listener once and starts a ticker on the main looper.
 * Every 500 ms the ticker sends progress for transferring downloads and re-checks the keep-alive.
 * Terminal changes and removals are broadcast at once, while other changes are collected in
 * pendingChangedIds and flushed by a debounced runnable. Speed samples persist between calls in
 * progressSamples, keyed by content id.
 */
package com.jp.runtime.download

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.scheduler.Requirements
import com.jp.bootstrap.internal.JsonArray
import com.jp.bootstrap.internal.JsonObject

/**
 * A process-wide singleton, so the listener, ticker, pending set and speed samples are shared by
 * every caller.
 */
object JpDownloadEvents {

    private const val EVENT_INITIALIZED = "initialized"
    private const val EVENT_DOWNLOADS_CHANGED = "downloads_changed"
    private const val EVENT_DOWNLOAD_CHANGED = "download_changed"
    private const val EVENT_DOWNLOAD_REMOVED = "download_removed"
    private const val EVENT_PAUSE_STATE_CHANGED = "pause_state_changed"
    private const val EVENT_REQUIREMENTS_CHANGED = "requirements_changed"
    private const val EVENT_PROGRESS = "progress"
    /**
     * Once 3 s pass without new bytes, the sampled speed falls to zero.
     */
    private const val STALLED_SPEED_RESET_MILLIS = 3_000L
    private const val PROGRESS_BROADCAST_INTERVAL_MILLIS = 500L
    /**
     * The quiet period that must follow the latest non-terminal change before pending ids are
     * flushed.
     */
    private const val STRUCTURAL_BROADCAST_DEBOUNCE_MILLIS = 180L
    /**
     * Above this many changed ids, the items array stays empty and only changed_count tells
     * receivers how much changed.
     */
    private const val MAX_INCREMENTAL_CHANGED_ITEMS = 32

    // Queued, downloading and restarting.
    private val ACTIVE_STATES = setOf(0, 2, 7)

    /**
     * All posted work runs on the main looper, so the ticker, debounce runnable and posted
     * callback bodies never run concurrently with each other.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the last bytes, time and speed seen per content id; sampleSpeed removes an entry once
     * its download leaves the transferring states.
     */
    private val progressSamples = mutableMapOf<String, ProgressSample>()
    /**
     * A linked set collapses repeated changes for one id while keeping the order in which ids
     * first arrived.
     */
    private val pendingChangedIds = linkedSetOf<String>()

    /**
     * Stays null until ensureStarted runs; until then the broadcast helpers return early and
     * hasActiveDownloads reports false.
     */
    private var runtime: JpDownloadRuntime.Components? = null
    private var started = false
    /**
     * Mirrors the last value passed to setDataSyncHeld, so the host is only called when that value
     * actually flips.
     */
    private var keepAliveHeld = false
    /**
     * The elapsedRealtime of the most recent non-terminal change; the debounce runnable measures
     * its quiet period from this value.
     */
    private var lastStructuralChangeAtMs = 0L

    /**
     * One speed reading for a download: the byte count at atMs and the smoothed bytes-per-second
     * computed at that moment.
     */
    data class ProgressSample(
        val bytes: Long,
        val atMs: Long,
        val speed: Long
    )

    private val stateListener = object : DownloadManager.Listener {
        override fun onInitialized(downloadManager: DownloadManager) {
            // Sent directly on the callback's thread rather than posted to the main handler,
            // unlike the change and removal callbacks.
            sendPackageSnapshot(
                JpDownloadSnapshots.snapshot(
                    JpDownloadRuntime.boundHost(),
                    EVENT_INITIALIZED,
                    null,
                    null,
                    0,
                    1
                )
            )
            syncKeepAlive()
        }

        override fun onDownloadChanged(
            downloadManager: DownloadManager,
            download: Download,
            finalException: Exception?
        ) {
            // Completed, failed or removing.
            val terminalChange =
                download.state == 3 ||
                    download.state == 4 ||
                    download.state == 5
            // The terminal test reads state before posting, so the branch depends on the state at
            // callback time. Terminal changes skip the debounce so a final state is never delayed,
            // and the id is dropped from the pending set so the next flush does not repeat it.
            mainHandler.post {
                if (terminalChange) {
                    pendingChangedIds.remove(download.request.id)
                    broadcastSnapshot(EVENT_DOWNLOAD_CHANGED, download.request.id)
                    syncKeepAlive()
                    return@post
                }
                // Each non-terminal change pushes the quiet window forward, and the flag keeps
                // exactly one debounce runnable queued at a time.
                pendingChangedIds += download.request.id
                lastStructuralChangeAtMs = SystemClock.elapsedRealtime()
                if (!changedSnapshotScheduled) {
                    changedSnapshotScheduled = true
                    mainHandler.postDelayed(
                        changedSnapshot,
                        STRUCTURAL_BROADCAST_DEBOUNCE_MILLIS
                    )
                }
                syncKeepAlive()
            }
        }

        override fun onDownloadRemoved(
            downloadManager: DownloadManager,
            download: Download
        ) {
            // Removals are never debounced and do not touch pendingChangedIds.
            mainHandler.post {
                broadcastSnapshot(EVENT_DOWNLOAD_REMOVED, download.request.id)
                syncKeepAlive()
            }
        }

        override fun onIdle(downloadManager: DownloadManager) = Unit

        override fun onDownloadsPausedChanged(
            downloadManager: DownloadManager,
            downloadsPaused: Boolean
        ) {
            // Builds on the generic accepted-command response and only sets its event field.
            val response = JpDownloadSnapshots.commandAccepted(JpDownloadRuntime.boundHost(), null)
            response.putValue(EVENT_PAUSE_STATE_CHANGED, "event")
            sendPackageSnapshot(response)
        }

        override fun onRequirementsStateChanged(
            downloadManager: DownloadManager,
            requirements: Requirements,
            notMetRequirements: Int
        ) {
            val response = JpDownloadSnapshots.commandAccepted(JpDownloadRuntime.boundHost(), null)
            response.putValue(EVENT_REQUIREMENTS_CHANGED, "event")
            sendPackageSnapshot(response)
        }

        override fun onWaitingForRequirementsChanged(
            downloadManager: DownloadManager,
            waitingForRequirements: Boolean
        ) = Unit
    }

    /**
     * Reposts itself after every run, so after ensureStarted it fires every 500 ms even when
     * nothing is transferring, keeping the keep-alive state current.
     */
    private val progressTicker = object : Runnable {
        override fun run() {
            val manager = runtime?.manager
            if (manager != null && JpDownloadProgress.INSTANCE.hasTransferring(manager.currentDownloads)) {
                broadcastProgress()
            }

            syncKeepAlive()
            mainHandler.postDelayed(this, PROGRESS_BROADCAST_INTERVAL_MILLIS)
        }
    }

    private var changedSnapshotScheduled = false
    private val changedSnapshot = object : Runnable {
        override fun run() {
            // For example, a change at 1000 ms schedules this runnable for 1180 ms. If another
            // change arrives at 1100 ms, elapsed is 80 ms, so the runnable reposts itself for 100
            // ms and flushes at 1280 ms.
            val elapsedSinceChange = SystemClock.elapsedRealtime() - lastStructuralChangeAtMs
            if (elapsedSinceChange < STRUCTURAL_BROADCAST_DEBOUNCE_MILLIS) {
                mainHandler.postDelayed(
                    this,
                    STRUCTURAL_BROADCAST_DEBOUNCE_MILLIS - elapsedSinceChange
                )
                return
            }

            // The flag is cleared before any early return, so the next change always schedules a
            // fresh flush.
            changedSnapshotScheduled = false
            val changedIds = pendingChangedIds.toList()
            pendingChangedIds.clear()
            if (changedIds.isEmpty()) {
                return
            }

            // A lone id gets the full per-item snapshot; two or more ids get the compact
            // downloads_changed batch.
            if (changedIds.size == 1) {
                broadcastSnapshot(EVENT_DOWNLOAD_CHANGED, changedIds.single())
                return
            }

            broadcastChangedItems(changedIds)
        }
    }

    /**
     * Double-checked start: started is read without the lock for the fast path and checked again
     * inside it. Only the call that performs the registration returns true.
     */
    internal fun ensureStarted(components: JpDownloadRuntime.Components): Boolean {
        if (started) {
            return false
        }

        synchronized(this) {
            if (!started) {
                started = true
                runtime = components
                components.manager.addListener(stateListener)
                mainHandler.post(progressTicker)
                return true
            }
        }
        return false
    }

    private fun broadcastProgress() {
        val components = runtime ?: return
        // The list is filtered again because the download list can differ from what the ticker
        // just checked.
        val active = components.manager.currentDownloads.filter { it.state in JpDownloadProgress.INSTANCE.getTRANSFERRING_STATES() }
        if (active.isEmpty()) return
        val itemsJson = JsonArray()
        active.forEach { itemsJson.put(toProgressJson(it)) }

        val snapshot = JsonObject().apply {
            // Unlike the other events, this snapshot is assembled by hand, but it still takes a
            // fresh revision from the runtime.
            putValue(1, "protocol")
            putValue(JpDownloadRuntime.nextSnapshotRevision(), "revision")
            putValue(System.currentTimeMillis(), "generated_at_ms")
            putBoolean("ok", true)
            putValue(EVENT_PROGRESS, "event")
            putValue(JsonObject.NULL, "request_id")
            putValue(JsonObject.NULL, "content_id")
            putBoolean("downloads_paused", components.scheduler.queuePaused)
            putBoolean("waiting_for_requirements", components.manager.isWaitingForRequirements)
            putValue(components.manager.notMetRequirements, "not_met_requirements")
            putValue(JpDownloadRuntime.publishedCacheBytes(), "cache_bytes")
            putValue(active.size, "transferring_count")
            putValue(itemsJson, "items")
        }
        sendPackageSnapshot(snapshot)
    }

    private fun broadcastChangedItems(changedIds: List<String>) {
        val manager = runtime?.manager ?: return
        val itemsJson = JsonArray()
        // With 40 changed ids, items stays empty while changed_count still reports 40.
        if (changedIds.size <= MAX_INCREMENTAL_CHANGED_ITEMS) {
            // Each id is re-read from the persisted index, and queued entries with no bytes yet
            // are left out of items.
            changedIds
                .asSequence()
                .mapNotNull { manager.downloadIndex.getDownload(it) }
                .filter(::hasDownloadActivity)
                .forEach { itemsJson.put(toEventJson(it)) }
        }
        val snapshot = JpDownloadSnapshots.commandAccepted(JpDownloadRuntime.boundHost(), null)
        snapshot.putValue(EVENT_DOWNLOADS_CHANGED, "event")
        snapshot.putValue(changedIds.size, "changed_count")
        snapshot.putValue(itemsJson, "items")
        sendPackageSnapshot(snapshot)
    }

    private fun broadcastSnapshot(
        event: String,
        contentId: String?
    ) {
        // Any failure while building the snapshot becomes an error snapshot, so a broadcast is
        // still sent for the event.
        val snapshot = try {
            JpDownloadSnapshots.snapshot(
                JpDownloadRuntime.boundHost(),
                event,
                null,
                contentId,
                0,
                100
            )
        } catch (throwable: Throwable) {
            JpDownloadSnapshots.errorSnapshot(null, throwable)
        }
        sendPackageSnapshot(snapshot)
    }

    private fun sendPackageSnapshot(snapshot: JsonObject) {
        val context: Context = JpDownloadRuntime.boundHost()
        // setPackage limits delivery to receivers in this app, and the snapshot travels as a JSON
        // string extra.
        context.sendBroadcast(
            Intent("com.jp.download.action.SNAPSHOT")
                .setPackage(context.packageName)
                .putExtra("jp.download.snapshotJson", snapshot.toString())
        )
    }

    private fun hasActiveDownloads(): Boolean {
        val components = runtime ?: return false
        // The in-memory list is checked first; the persisted index is scanned only when nothing
        // there is active.
        components.manager.currentDownloads.firstOrNull { it.state in ACTIVE_STATES }?.let {
            return true
        }

        // The use block closes the cursor even when the loop returns early.
        components.manager.downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) {
                if (cursor.download.state in ACTIVE_STATES) {
                    return true
                }
            }
        }

        return false
    }

    private fun syncKeepAlive() {
        val shouldHold = hasActiveDownloads()
        // If the answer has not changed, the host is not called again.
        if (keepAliveHeld == shouldHold) return
        keepAliveHeld = shouldHold
        JpHostProcess.INSTANCE.setDataSyncHeld(shouldHold)
    }

    private fun toEventJson(download: Download): JsonObject {
        // Falls back to an empty object when the request data is not valid JSON.
        val metadata = runCatching {
            // Request data bytes are decoded as UTF-8 before being parsed.
            JsonObject(String(download.request.data, Charsets.UTF_8))
        }.getOrDefault(JsonObject())
        val percent = percentOrNull(download)
        val speed = sampleSpeed(download)
        // If the length is 1000, 400 bytes are done and the speed is 200 B/s, then 600 bytes
        // remain and the ETA is 3 s. When the length is unknown or the speed is zero, the ETA is
        // null.
        val remainingBytes = (download.contentLength - download.bytesDownloaded).coerceAtLeast(0L)
        val etaSeconds = if (download.contentLength > 0L && speed > 0L) remainingBytes / speed else null
        return JsonObject().apply {
            putValue(download.request.id, "content_id")
            putValue(eventStateName(download), "state")
            putValue(download.state, "state_code")
            putValue(download.bytesDownloaded, "bytes_downloaded")
            // A negative content length is reported as null rather than as a number.
            putValue(download.contentLength.takeIf { it >= 0L } ?: JsonObject.NULL, "content_length")
            putValue(percent ?: JsonObject.NULL, "percent_downloaded")
            putValue(speed, "speed_bytes_per_second")
            putValue(etaSeconds ?: JsonObject.NULL, "eta_seconds")
            putValue(download.stopReason, "stop_reason")
            putValue(download.failureReason, "failure_reason")
            putValue(download.startTimeMs, "start_time_ms")
            putValue(download.updateTimeMs, "update_time_ms")
            // True only when the runtime has started and its scheduler holds a resume for this id.
            putBoolean("resume_requested", runtime?.scheduler?.holdsResume(download.request.id) == true)
            putValue(metadata, "metadata")
        }
    }

    /**
     * A lighter item for progress ticks. Like toEventJson, it calls sampleSpeed, so every call
     * also records a new speed sample.
     */
    private fun toProgressJson(download: Download): JsonObject {
        val percent = percentOrNull(download)
        val speed = sampleSpeed(download)
        val remainingBytes = (download.contentLength - download.bytesDownloaded).coerceAtLeast(0L)
        val etaSeconds = if (download.contentLength > 0L && speed > 0L) remainingBytes / speed else null
        return JsonObject().apply {
            putValue(download.request.id, "content_id")
            putValue(eventStateName(download), "state")
            putValue(download.bytesDownloaded, "bytes_downloaded")
            putValue(download.contentLength.takeIf { it >= 0L } ?: JsonObject.NULL, "content_length")
            putValue(percent ?: JsonObject.NULL, "percent_downloaded")
            putValue(speed, "speed_bytes_per_second")
            putValue(etaSeconds ?: JsonObject.NULL, "eta_seconds")
        }
    }

    private fun hasDownloadActivity(download: Download): Boolean {
        // A download counts as active unless it is queued with zero bytes.
        return download.state != 0 ||
            download.bytesDownloaded > 0L
    }

    private fun eventStateName(download: Download): String {
        return when (download.state) {
            0 -> "queued"
            // Stopped downloads are split by stop reason, and any reason other than 1 or 2 is
            // shown as waiting_network.
            1 -> when (download.stopReason) {
                1 -> "paused"
                2 -> "queued"
                else -> "waiting_network"
            }
            2 -> "downloading"
            3 -> "completed"
            4 -> "failed"
            5 -> "removing"
            7 -> "restarting"
            else -> "unknown"
        }
    }

    private fun percentOrNull(download: Download): Float? {
        val value = download.percentDownloaded
        // The library percentage is used when it is finite and non-negative; otherwise it is
        // computed from bytes. For example, 250 of 1000 gives 25.0, and the result is clamped to 0
        // through 100.
        if (value.isFinite() && value >= 0f) {
            return value
        }
        if (download.contentLength <= 0L) {
            return null
        }
        return ((download.bytesDownloaded.toDouble() * 100.0) / download.contentLength.toDouble())
            .toFloat()
            .coerceIn(0f, 100f)
    }

    private fun sampleSpeed(download: Download): Long {
        val now = SystemClock.elapsedRealtime()
        val previous = progressSamples[download.request.id]
        val elapsedSincePrevious = previous?.let { now - it.atMs } ?: 0L
        // A speed is computed only for a downloading item that already has a sample; the first
        // sample, and any other state, yields 0.
        val sampledSpeed = if (download.state == 2 && previous != null) {
            if (
                download.bytesDownloaded > previous.bytes &&
                elapsedSincePrevious > 0L
            ) {
                // For example, going from 500000 to 600000 bytes in 400 ms gives a raw speed of
                // 250000 B/s. With a previous speed of 200000, the smoothed speed is (250000*45 +
                // 200000*55)/100 = 222500.
                val rawSpeed =
                    ((download.bytesDownloaded - previous.bytes) * 1_000L) / elapsedSincePrevious
                val speed = rawSpeed.coerceAtLeast(0L)
                // Smooth against the previous sample to avoid jumpy readings.
                if (previous.speed > 0L) {
                    ((speed * 45L) + (previous.speed * 55L)) / 100L
                } else {
                    speed
                }
            } else if (elapsedSincePrevious < STALLED_SPEED_RESET_MILLIS) {
                // No new bytes, but less than 3 s has passed, so the last speed is repeated
                // instead of dropping to zero.
                previous.speed
            } else {
                0L
            }
        } else {
            0L
        }

        // A sample is rewritten only when bytes grew or the stall window expired. The stall check
        // therefore measures time since the last growth, not since the last tick.
        if (download.state in JpDownloadProgress.INSTANCE.getTRANSFERRING_STATES()) {
            val previousSpeed = progressSamples[download.request.id]
            if (
                previousSpeed == null ||
                download.bytesDownloaded > previousSpeed.bytes ||
                elapsedSincePrevious >= STALLED_SPEED_RESET_MILLIS
            ) {
                progressSamples[download.request.id] =
                    ProgressSample(download.bytesDownloaded, now, sampledSpeed)
            }
        } else {
            // Leaving the transferring states discards the sample, so a later restart begins
            // measuring from scratch.
            progressSamples.remove(download.request.id)
        }
        return sampledSpeed
    }
}
