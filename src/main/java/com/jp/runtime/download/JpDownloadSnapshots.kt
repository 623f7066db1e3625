/*
 * Builds the JSON snapshots that report download state: flat item pages, per-work library rollups,
 * command acknowledgements and rejections. Every builder merges two sources, rows read from the
 * store cursor and the manager's in-memory entries, and deduplicates them by content id. query
 * checks its arguments and hands off to snapshot, which picks a library rollup, a single-id lookup
 * or a catalog page. catalogPage sends prefix requests on to rankedPrefixPage and keeps the
 * unprefixed id list between pages under catalogLock. Every snapshot, including a rejection, takes
 * a fresh revision from JpDownloadRuntime.
 */
package com.jp.runtime.download

import android.content.Context
import androidx.media3.exoplayer.offline.Download
import com.jp.bootstrap.internal.BatchCounts
import com.jp.bootstrap.internal.JsonArray
import com.jp.bootstrap.internal.JsonObject
import com.jp.bootstrap.internal.RankedEntry
import com.jp.runtime.download.JpDownloadRollupKt.downloadPrefixValid
import com.jp.runtime.download.JpDownloadRollupKt.downloadWorkIdentity
import com.jp.runtime.download.JpDownloadSchedulerKt.selectQueuePositions

/**
 * Wire snapshots of the download manager's state. Owns the paged catalog
 * memo, the queue-position map, and the snapshot and error-snapshot builders.
 */
object JpDownloadSnapshots {
    const val DEFAULT_QUERY_LIMIT = 100
    const val EVENT_COMMAND_REJECTED = "command_rejected"
    const val EVENT_QUERY = "query"
    /**
     * query rejects any limit above this, so a single page holds at most 200 items.
     */
    const val MAX_QUERY_LIMIT = 200

    /**
     * Guards pagedIds and pagedPrefix, and serialises every catalogPage call, including prefix
     * pages that never touch the memo.
     */
    private val catalogLock = Any()
    /**
     * Id list from the most recent full, unfiltered catalog build, in discovery order: store rows
     * first, then in-memory entries not already seen.
     */
    private var pagedIds: List<String> = emptyList()
    private var pagedPrefix: String? = ""

    /**
     * Per stateName these codes read as queued (0) or downloading (2, 7); activeOnly lists and
     * single-id lookups keep only these.
     */
    private val ACTIVE_STATES = setOf(0, 2, 7)

    /**
     * Pages the catalog by content id. The full id list is built on the first
     * page and reused for later pages; [activeOnly] lists are never cached.
     */
    private fun catalogPage(
        components: JpDownloadRuntime.Components,
        offset: Int,
        limit: Int,
        activeOnly: Boolean,
        prefix: String? = null,
        phase: String? = null,
    ): BatchCounts<List<Download>, Int> {
        synchronized(catalogLock) {
            // Prefix requests leave the memo alone: they always rebuild and rank their own id
            // list.
            if (prefix != null) return rankedPrefixPage(components, offset, limit, prefix, phase)
            val ids = when {
                // Active-only lists are rebuilt on every call, so a page of them always reflects
                // current states.
                activeOnly -> {
                    val list = ArrayList<String>()
                    val seen = HashSet<String>()
                    components.manager.downloadIndex.getDownloads().use { cursor ->
                        while (cursor.moveToNext()) {
                            val item = cursor.download
                            if (item.state in ACTIVE_STATES) {
                                if (seen.add(item.request.id)) list.add(item.request.id)
                            }
                        }
                    }
                    // Cursor rows are read first, so an id already found in the store is not
                    // appended a second time from the manager's list.
                    for (item in components.manager.currentDownloads) {
                        if (item.state in ACTIVE_STATES && seen.add(item.request.id)) {
                            list.add(item.request.id)
                        }
                    }
                    list
                }
                // Only later pages reuse the memo; a request at offset 0 always falls through and
                // rebuilds it. For example, reading offsets 0, 100 and 200 rebuilds once and then
                // slices the same list twice.
                pagedIds.isNotEmpty() && pagedPrefix == "" && offset > 0 -> pagedIds
                else -> {
                    val all = ArrayList<String>()
                    val seen = HashSet<String>()
                    components.manager.downloadIndex.getDownloads().use { cursor ->
                        while (cursor.moveToNext()) {
                            val item = cursor.download
                            if (seen.add(item.request.id)) all.add(item.request.id)
                        }
                    }
                    for (item in components.manager.currentDownloads) {
                        if (seen.add(item.request.id)) all.add(item.request.id)
                    }
                    // The memo is written only here, together with pagedPrefix, which is the exact
                    // value the reuse branch above checks for.
                    pagedIds = all
                    pagedPrefix = ""
                    all
                }
            }
            // A negative offset is treated as 0; take returns fewer than limit ids on the last
            // page, e.g. 250 ids at offset 200 with limit 100 gives 50.
            val slice = ids.drop(offset.coerceAtLeast(0)).take(limit)
            // Past the end, the page is empty but total still reports the full id count.
            if (slice.isEmpty()) return BatchCounts(emptyList(), ids.size)
            val wanted = slice.toHashSet()
            val tracked = HashMap<String, Download>(slice.size)
            // In-memory entries win over store rows for the ids on this page; only ids the manager
            // does not track fall back to store.find.
            for (item in components.manager.currentDownloads) {
                if (item.request.id in wanted) tracked[item.request.id] = item
            }
            val page = ArrayList<Download>()
            for (id in slice) {
                // An id that neither source resolves is dropped, so the page can be shorter than
                // the slice while total stays ids.size.
                val item = tracked[id] ?: components.manager.downloadIndex.getDownload(id)
                if (item != null) page.add(item)
            }
            return BatchCounts(page, ids.size)
        }
    }

    /**
     * Acknowledgement snapshot for an accepted command: revision and manager
     * flags, with no items.
     */
    @JvmStatic
    fun commandAccepted(
        context: Context,
        requestId: String?,
        pausedOverride: Boolean? = null,
    ): JsonObject {
        // Components are resolved from the application context, so the caller's context lifetime
        // does not matter.
        val state = JpDownloadRuntime
        val components = state.components(context.applicationContext)
        return JsonObject().apply {
            putValue(1, "protocol")
            putValue(state.nextSnapshotRevision(), "revision")
            putValue(System.currentTimeMillis(), "generated_at_ms")
            putFlag("ok", true)
            putValue("command_accepted", "event")
            putValue(requestId ?: JsonObject.NULL, "request_id")
            putValue(JsonObject.NULL, "content_id")
            // A non-null override is reported in place of the scheduler's queuePaused.
            putFlag("downloads_paused", pausedOverride ?: components.scheduler.queuePaused)
            putFlag("waiting_for_requirements", components.manager.isWaitingForRequirements)
            putValue(components.manager.notMetRequirements, "not_met_requirements")
            putValue(state.publishedCacheBytes(), "cache_bytes")
            putValue(JsonArray(), "items")
        }
    }

    /**
     * Folds one download into its work tally; each content id counts once and
     * ids without a work identity are skipped.
     */
    private fun foldLibraryRow(
        works: LinkedHashMap<String, DownloadWorkTally>,
        seen: MutableSet<String>,
        item: Download,
    ) {
        val contentId = item.request.id
        // A content id seen earlier in this pass is ignored. Because the cursor is folded before
        // the manager entries, the store row's data is the one counted.
        if (!seen.add(contentId)) return
        // Downloads whose id has no work identity never reach a tally and are missing from every
        // library count.
        val identity = downloadWorkIdentity(contentId) ?: return
        // Works are grouped by their identity's items and total values. Two downloads that share
        // both values fold into one tally.
        val key = "${identity.items}:${identity.total}"
        val tally = works.getOrPut(key) { DownloadWorkTally(identity.items, identity.total) }
        // Metadata that fails to decode as UTF-8 JSON becomes an empty object, so the optional
        // fields below all fall back to null.
        val metadata = runCatching {
            JsonObject(item.request.data.toString(Charsets.UTF_8))
        }.getOrDefault(JsonObject())
        tally.add(
            contentId,
            item.state,
            item.stopReason,
            item.bytesDownloaded,
            item.contentLength.coerceAtLeast(0L),
            item.updateTimeMs,
            metadata.stringOrDefault("title", "").takeUnless { it.isBlank() },
            metadata.stringOrDefault("poster_url", "").takeUnless { it.isBlank() },
            metadata.intOrDefault(-1, "episode_index").takeIf { it >= 0 },
            metadata.stringOrDefault("episode_title", "").takeUnless { it.isBlank() },
        )
    }

    /**
     * Library pages group downloads into works, count them per state, and keep
     * the works of the requested scope, newest first.
     */
    private fun librarySnapshot(
        components: JpDownloadRuntime.Components,
        event: String,
        requestId: String?,
        offset: Int,
        limit: Int,
        scope: String,
        includeAdult: Boolean,
    ): JsonObject {
        // LinkedHashMap keeps discovery order, which decides how works with equal latest times are
        // ordered after the stable sort below.
        val works = LinkedHashMap<String, DownloadWorkTally>()
        val seen = HashSet<String>()
        components.manager.downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) {
                foldLibraryRow(works, seen, cursor.download)
            }
        }
        for (item in components.manager.currentDownloads) {
            foldLibraryRow(works, seen, item)
        }
        val scoped = ArrayList<DownloadWorkTally>()
        var scopeBytes = 0L
        var activeWorks = 0
        var downloadingCount = 0
        var queuedCount = 0
        var pausedCount = 0
        var failedCount = 0
        var waitingCount = 0
        var completedCount = 0
        var completedWorks = 0
        for (tally in works.values) {
            // Skipped adult works are left out of the per-state counts and work totals as well as
            // the page, not just hidden from items.
            if (!includeAdult && tally.kind == "adult") continue
            downloadingCount += tally.downloading
            queuedCount += tally.queued
            pausedCount += tally.paused
            failedCount += tally.failed
            waitingCount += tally.waiting
            completedCount += tally.completed
            // A work counts as open if any of its downloads is not completed. One work can
            // therefore count toward both activeWorks and completedWorks.
            val open = tally.downloading + tally.queued + tally.paused + tally.failed + tally.waiting
            if (open > 0) activeWorks++
            if (tally.completed > 0) completedWorks++
            val inScope = if (scope == LIBRARY_SCOPE_COMPLETED) tally.completed > 0 else open > 0
            // The completed scope keeps works with at least one finished download. Every other
            // scope value, including the default active scope, keeps works with any open download.
            if (inScope) {
                scoped.add(tally)
                scopeBytes += tally.bytes
            }
        }
        // Newest work first by its latest timestamp, then the same offset and limit slicing as
        // flat pages.
        val page = scoped.sortedByDescending { it.latest }
            .drop(offset.coerceAtLeast(0))
            .take(limit)
        val items = JsonArray()
        for (tally in page) {
            items.put(tally.toJson())
        }
        return JsonObject().apply {
            putValue(1, "protocol")
            putValue(JpDownloadRuntime.nextSnapshotRevision(), "revision")
            putValue(System.currentTimeMillis(), "generated_at_ms")
            putFlag("ok", true)
            putValue(event, "event")
            putValue(requestId ?: JsonObject.NULL, "request_id")
            putValue(JsonObject.NULL, "content_id")
            putFlag("downloads_paused", components.scheduler.queuePaused)
            putFlag("waiting_for_requirements", components.manager.isWaitingForRequirements)
            putValue(components.manager.notMetRequirements, "not_met_requirements")
            putValue(JpDownloadRuntime.publishedCacheBytes(), "cache_bytes")
            putValue(offset, "offset")
            putValue(limit, "limit")
            putValue(scoped.size, "total")
            // Example: 250 scoped works, offset 200, limit 100 gives 50 items, and 50 + 200 < 250
            // is false, so the last page is not truncated.
            putFlag("truncated", items.values.size + offset < scoped.size)
            putValue(JsonObject.NULL, "prefix")
            putValue("work", "rollup")
            putValue(scope, "library_scope")
            putValue(downloadingCount, "downloading_count")
            putValue(queuedCount, "queued_count")
            putValue(pausedCount, "paused_count")
            putValue(failedCount, "failed_count")
            putValue(waitingCount, "waiting_count")
            putValue(completedCount, "completed_count")
            putValue(activeWorks, "active_works")
            putValue(completedWorks, "completed_works")
            putValue(scopeBytes, "scope_bytes")
            putValue(items, "items")
        }
    }

    /**
     * Validated query entry point: flat pages carry a null rollup, library
     * pages a `"work"` rollup. Invalid arguments yield an error snapshot.
     */
    @JvmStatic
    @JvmOverloads
    fun query(
        context: Context,
        requestId: String?,
        contentId: String?,
        offset: Int,
        limit: Int,
        prefix: String? = null,
        library: Boolean = false,
        libraryScope: String? = null,
        includeAdult: Boolean = true,
        phase: String? = null,
    ): JsonObject = runCatching {
        // A failed require throws IllegalArgumentException carrying these ids; getOrElse turns it,
        // or any failure inside snapshot, into an error snapshot.
        require(offset >= 0) { "query_offset_invalid" }
        require(limit in 1..MAX_QUERY_LIMIT) { "query_limit_invalid" }
        // A null prefix means no prefix filter; only a non-null prefix is checked.
        require(prefix == null || downloadPrefixValid(prefix)) { "download_prefix_invalid" }
        snapshot(
            context.applicationContext,
            EVENT_QUERY,
            requestId,
            contentId,
            offset,
            limit,
            activeOnly = false,
            prefix = prefix,
            library = library,
            libraryScope = libraryScope,
            includeAdult = includeAdult,
            phase = phase,
        )
    }.getOrElse { errorSnapshot(requestId, it) }

    /**
     * Maps content ids to queue positions. The ordering is left to selectQueuePositions, given the
     * pause flag and the scheduler's explicit resume order.
     */
    private fun queuePositions(components: JpDownloadRuntime.Components): Map<String, Int> =
        selectQueuePositions(
            components.manager.currentDownloads.mapNotNull { entry ->
                when (entry.state) {
                    // Completed, removing and failed entries (codes 3, 5, 4 per stateName) are
                    // left out, so they never get a queue position. Only in-memory entries are
                    // considered, not store rows.
                    3,
                    5,
                    4,
                    -> null
                    else -> DownloadAdmission(
                        id = entry.request.id,
                        stopReason = entry.stopReason,
                        startTimeMs = entry.startTimeMs,
                    )
                }
            },
            components.scheduler.queuePaused,
            components.scheduler.explicitResumeOrder(),
        )

    /**
     * Prefix pages sort the matching ids by episode index, slice the page,
     * then look up only that page's entries.
     */
    private fun rankedPrefixPage(
        components: JpDownloadRuntime.Components,
        offset: Int,
        limit: Int,
        prefix: String,
        phase: String?,
    ): BatchCounts<List<Download>, Int> {
        val ranked = ArrayList<RankedEntry>()
        val seenIds = HashSet<String>()
        components.manager.downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) {
                val item = cursor.download
                if (seenIds.add(item.request.id)) {
                    considerRanked(prefix, phase, ranked, item)
                }
            }
        }
        for (item in components.manager.currentDownloads) {
            if (seenIds.add(item.request.id)) considerRanked(prefix, phase, ranked, item)
        }
        // sortBy is stable, so equal episode indexes keep discovery order. Entries ranked at
        // Int.MAX_VALUE because they lack a usable index sort after all indexed ones.
        if (ranked.size > 1) ranked.sortBy { it.episodeIndex }
        val ids = ranked.map { it.contentId }
        // From here the slicing and lookup match catalogPage: in-memory entries first, store.find
        // as the fallback, and total counts every ranked id.
        val slice = ids.drop(offset.coerceAtLeast(0)).take(limit)
        if (slice.isEmpty()) return BatchCounts(emptyList(), ids.size)
        val wanted = slice.toHashSet()
        val tracked = HashMap<String, Download>(slice.size)
        for (item in components.manager.currentDownloads) {
            if (item.request.id in wanted) tracked[item.request.id] = item
        }
        val page = ArrayList<Download>()
        for (id in slice) {
            val item = tracked[id] ?: components.manager.downloadIndex.getDownload(id)
            if (item != null) page.add(item)
        }
        return BatchCounts(page, ids.size)
    }

    private fun considerRanked(
        prefix: String,
        phase: String?,
        ranked: MutableList<RankedEntry>,
        item: Download,
    ) {
        val contentId = item.request.id
        // Code 3 is the state stateName labels completed; the phase filter below depends on it.
        val completed = item.state == 3
        if (!contentId.startsWith(prefix)) return
        // Phase active drops finished downloads and phase completed keeps only them. A null phase
        // or any other value keeps both.
        if (phase == "active" && completed) return
        if (phase == "completed" && !completed) return
        val metadata = runCatching {
            JsonObject(item.request.data.toString(Charsets.UTF_8))
        }.getOrDefault(JsonObject())
        // A missing or negative episode_index both rank as Int.MAX_VALUE.
        val episodeIndex = metadata.intOrDefault(Int.MAX_VALUE, "episode_index")
            .takeIf { it >= 0 } ?: Int.MAX_VALUE
        ranked.add(RankedEntry(contentId, episodeIndex, completed))
    }

    /**
     * Only structurally valid protocol ids cross the wire. Arbitrary
     * exception text stays inside the runtime.
     */
    private fun safeProtocolError(error: Throwable): String {
        val message = error.message
        // Messages made only of letters, digits, dots, underscores and hyphens, 1 to 160
        // characters long, pass unchanged, for example query_limit_invalid from query's checks.
        // Anything else, including a null message, becomes the generic id.
        return if (message != null && Regex("[A-Za-z0-9._-]{1,160}").matches(message)) {
            message
        } else {
            "download_command_invalid"
        }
    }

    /**
     * Turns a numeric state into the wire label; codes this mapping does not list become unknown.
     */
    private fun stateName(item: Download): String = when (item.state) {
        3 -> "completed"
        0 -> "queued"
        2, 7 -> "downloading"
        // A stopped download is labelled by the reason it was stopped.
        1 -> when (item.stopReason) {
            // For a stopped download, stop reason 1 reads as paused and 2 as queued; every other
            // reason, including 0, reads as waiting_network.
            1 -> "paused"
            2 -> "queued"
            else -> "waiting_network"
        }
        5 -> "removing"
        4 -> "failed"
        else -> "unknown"
    }

    private fun toSnapshotJson(
        item: Download,
        queue: Map<String, Int> = emptyMap(),
    ): JsonObject {
        val metadata = runCatching {
            JsonObject(item.request.data.toString(Charsets.UTF_8))
        }.getOrDefault(JsonObject())
        // Treat every non-finite or negative percentage as unknown and fall
        // back to the byte counts when the length is known.
        val percent = item.percentDownloaded
            .takeIf { it.isFinite() && it >= 0f }
            ?: run {
                // Fallback example: 250 bytes of a 1000-byte length gives 25.0. The result is
                // clamped to 100 if more bytes than the length are reported. A length of 0 or less
                // leaves the percentage null.
                val length = item.contentLength
                if (length > 0L) {
                    ((item.bytesDownloaded * 100.0) / length)
                        .toFloat()
                        .coerceIn(0f, 100f)
                } else {
                    null
                }
            }
        return JsonObject().apply {
            putValue(item.request.id, "content_id")
            putValue(stateName(item), "state")
            putValue(item.state, "state_code")
            putValue(item.bytesDownloaded, "bytes_downloaded")
            // A negative content length is sent as null rather than as a number.
            putValue(item.contentLength.takeIf { it >= 0L } ?: JsonObject.NULL, "content_length")
            putValue(percent ?: JsonObject.NULL, "percent_downloaded")
            // Speed and ETA are always written as 0 and null here; the snapshot computes neither.
            putValue(0L, "speed_bytes_per_second")
            putValue(JsonObject.NULL, "eta_seconds")
            putValue(item.stopReason, "stop_reason")
            putValue(item.failureReason, "failure_reason")
            putValue(item.startTimeMs, "start_time_ms")
            putValue(item.updateTimeMs, "update_time_ms")
            putValue(queue[item.request.id] ?: JsonObject.NULL, "queue_position")
            // The resume flag reads the scheduler of the bound host's components, not the
            // components the caller passed in.
            putFlag(
                "resume_requested",
                JpDownloadRuntime.components(JpDownloadRuntime.boundHost())
                    .scheduler.holdsResume(item.request.id),
            )
            putValue(metadata, "metadata")
        }
    }

    /**
     * Rejections carry only identity, revision, the sanitised error and an empty items array.
     * There are no timestamps, flags or paging fields.
     */
    @JvmName("errorSnapshot")
    internal fun errorSnapshot(requestId: String?, error: Throwable): JsonObject =
        JsonObject().apply {
            putValue(1, "protocol")
            putValue(JpDownloadRuntime.nextSnapshotRevision(), "revision")
            putFlag("ok", false)
            // This literal matches EVENT_COMMAND_REJECTED.
            putValue("command_rejected", "event")
            putValue(requestId ?: JsonObject.NULL, "request_id")
            putValue(safeProtocolError(error), "error")
            putValue(JsonArray(), "items")
        }

    /**
     * Library requests take precedence over a content id. A content id takes precedence over
     * paging: offset, limit, prefix and phase are echoed back but not applied to single-id
     * lookups.
     */
    internal fun snapshot(
        context: Context,
        event: String,
        requestId: String?,
        contentId: String?,
        offset: Int,
        limit: Int,
        activeOnly: Boolean = false,
        prefix: String? = null,
        library: Boolean = false,
        libraryScope: String? = null,
        includeAdult: Boolean = true,
        phase: String? = null,
    ): JsonObject {
        val components = JpDownloadRuntime.components(context)
        if (library) {
            return librarySnapshot(
                components,
                event,
                requestId,
                offset,
                limit,
                libraryScope ?: LIBRARY_SCOPE_ACTIVE,
                includeAdult,
            )
        }
        // A single-id lookup prefers the manager's entry and falls back to the store, so total is
        // 0 or 1. Under activeOnly, a match that is not active gives an empty result.
        val batch = if (contentId != null) {
            val tracked = components.manager.currentDownloads.firstOrNull { it.request.id == contentId }
            val direct = listOfNotNull(tracked ?: components.manager.downloadIndex.getDownload(contentId))
            val matching = direct.filter { !activeOnly || it.state in ACTIVE_STATES }
            BatchCounts(matching, matching.size)
        } else {
            // The memo and prefix ranking only come into play on this branch.
            catalogPage(components, offset, limit, activeOnly, prefix, phase)
        }
        val scheduler = components.scheduler
        // Queue positions are computed once per snapshot and shared by every item on the page.
        val queue = queuePositions(components)
        val items = JsonArray()
        for (entry in batch.items) {
            items.put(toSnapshotJson(entry, queue))
        }
        val total = batch.total
        return JsonObject().apply {
            putValue(1, "protocol")
            putValue(JpDownloadRuntime.nextSnapshotRevision(), "revision")
            putValue(System.currentTimeMillis(), "generated_at_ms")
            putFlag("ok", true)
            putValue(event, "event")
            putValue(requestId ?: JsonObject.NULL, "request_id")
            putValue(contentId ?: JsonObject.NULL, "content_id")
            putFlag("downloads_paused", scheduler.queuePaused)
            putFlag("waiting_for_requirements", components.manager.isWaitingForRequirements)
            putValue(components.manager.notMetRequirements, "not_met_requirements")
            putValue(JpDownloadRuntime.publishedCacheBytes(), "cache_bytes")
            putValue(offset, "offset")
            putValue(limit, "limit")
            putValue(total, "total")
            // Same truncation rule as library pages. Items dropped because no source resolved them
            // are not counted, so truncated can stay true on a final short page.
            putFlag("truncated", items.values.size + offset < total)
            putValue(prefix ?: JsonObject.NULL, "prefix")
            putValue(phase ?: JsonObject.NULL, "phase")
            putValue(JsonObject.NULL, "rollup")
            putValue(items, "items")
        }
    }

    /**
     * snapshot falls back to this scope when none is given; librarySnapshot compares only against
     * the completed scope.
     */
    private const val LIBRARY_SCOPE_ACTIVE = "active"
    private const val LIBRARY_SCOPE_COMPLETED = "completed"
}
