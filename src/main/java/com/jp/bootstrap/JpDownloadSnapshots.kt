/*
 * Builds JSON snapshots of download state for callers. query checks the paging arguments and
 * delegates to snapshot; any exception is turned into an errorSnapshot reply instead of being
 * thrown. snapshot merges stored index entries with the manager's current downloads, filters and
 * pages them, and serializes each entry through toSnapshotJson. Both kinds of reply increment the
 * shared revision counter in DownloadManagerHolder, so each reply carries a new, higher revision.
 */
package com.jp.bootstrap

import android.content.Context
import com.jp.bootstrap.internal.DownloadEntry
import com.jp.bootstrap.internal.DownloadManagerHolder
import com.jp.bootstrap.internal.JsonArray
import com.jp.bootstrap.internal.JsonObject

object JpDownloadSnapshots {
    const val DEFAULT_QUERY_LIMIT: Int = 100
    const val MAX_QUERY_LIMIT: Int = 200

    const val EVENT_QUERY: String = "query"
    const val EVENT_COMMAND_REJECTED: String = "command_rejected"

    /**
     * In state 1, this stop reason is reported as "paused"; any other stop reason is reported as
     * "waiting_network".
     */
    private const val STOP_REASON_USER_PAUSED: Int = 1

    // Queued, downloading and restarting.
    private val ACTIVE_STATES: Set<Int> = setOf(0, 2, 7)

    /**
     * The require messages are already protocol-safe codes, so safeProtocolError passes them
     * through unchanged. Any other failure inside snapshot, such as in the holder or the cursor,
     * also becomes a command_rejected reply.
     */
    @JvmStatic
    fun query(
        context: Context,
        requestId: String?,
        contentId: String?,
        offset: Int,
        limit: Int,
    ): JsonObject = runCatching {
        require(offset >= 0) { "query_offset_invalid" }
        // For example, a limit of 0 or 201 is rejected with "query_limit_invalid".
        require(limit in 1..MAX_QUERY_LIMIT) { "query_limit_invalid" }

        snapshot(
            context = context.applicationContext,
            event = EVENT_QUERY,
            requestId = requestId,
            contentId = contentId,
            offset = offset,
            limit = limit,
        )
    }.getOrElse { error ->
        errorSnapshot(requestId = requestId, error = error)
    }

    /**
     * When activeOnly is true, only downloads in states 0, 2 and 7 are kept.
     */
    internal fun snapshot(
        context: Context,
        event: String,
        requestId: String?,
        contentId: String?,
        offset: Int,
        limit: Int,
        activeOnly: Boolean = false,
    ): JsonObject {
        val managerContext = DownloadManagerHolder.get(context)
        val merged = linkedMapOf<String, DownloadEntry>()

        // use closes the cursor even if reading throws.
        managerContext.downloadManager.downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) {
                merged[cursor.download.request.id] = cursor.download
            }
        }

        // Current downloads are inserted after the index so they replace the stored entry with the
        // same id. linkedMapOf keeps insertion order, so a replaced entry stays in its index
        // position.
        managerContext.downloadManager.currentDownloads.forEach { download ->
            merged[download.request.id] = download
        }

        val matching = merged.values
            .filter { download ->
                val contentMatch = contentId == null || download.request.id == contentId
                val activeMatch = !activeOnly || download.state in ACTIVE_STATES
                contentMatch && activeMatch
            }

        // An offset past the end gives an empty page rather than an error.
        val page = matching.drop(offset).take(limit)
        val items = JsonArray().apply {
            page.forEach { download -> put(download.toSnapshotJson()) }
        }

        return JsonObject().apply {
            put("protocol", 1)
            put("revision", DownloadManagerHolder.revisionCounter.incrementAndGet())
            put("generated_at_ms", System.currentTimeMillis())
            put("ok", true)
            put("event", event)
            put("request_id", requestId ?: JsonObject.NULL)
            put("content_id", contentId ?: JsonObject.NULL)
            put("downloads_paused", managerContext.downloadManager.downloadsPaused)
            put("waiting_for_requirements", managerContext.downloadManager.waitingForRequirements)
            put("not_met_requirements", managerContext.downloadManager.notMetRequirements)
            put("cache_bytes", managerContext.cache.cacheSpace)
            put("offset", offset)
            put("limit", limit)
            put("total", matching.size)
            // With total 250 and limit 100, offset 0 returns 100 items and 100 < 250 is true.
            // Offset 200 returns 50 items, and 50 + 200 = 250 gives false.
            put("truncated", items.length() + offset < matching.size)
            put("items", items)
        }
    }

    /**
     * Unlike snapshot, this reply has no timestamp, paging or manager-status fields.
     */
    internal fun errorSnapshot(requestId: String?, error: Throwable): JsonObject =
        JsonObject().apply {
            put("protocol", 1)
            put("revision", DownloadManagerHolder.revisionCounter.incrementAndGet())
            put("ok", false)
            put("event", EVENT_COMMAND_REJECTED)
            put("request_id", requestId ?: JsonObject.NULL)
            put("error", error.safeProtocolError())
            put("items", JsonArray())
        }

    private fun DownloadEntry.toSnapshotJson(): JsonObject {
        // request.data is parsed as UTF-8 JSON; if parsing fails, an empty object is used instead.
        val metadata = runCatching {
            JsonObject(String(request.data, Charsets.UTF_8))
        }.getOrElse {
            JsonObject()
        }

        // Falls back to a percentage computed from the byte counts when the reported one is unusable.
        val percent = percentDownloaded.takeIf {
            // A NaN, infinite or negative reported value triggers the fallback. For example, 50 of
            // 200 bytes gives 25.0. If contentLength is 0 or below, percent stays null.
            it.isFinite() && it >= 0f
        } ?: contentLength.takeIf { it > 0L }?.let { length ->
            (bytesDownloaded.toDouble() * 100.0 / length.toDouble()).toFloat()
                .coerceIn(0f, 100f)
        }

        return JsonObject().apply {
            put("content_id", request.id)
            put("state", stateName(this@toSnapshotJson))
            put("state_code", state)
            put("bytes_downloaded", bytesDownloaded)
            // A negative length is reported as null.
            put("content_length", contentLength.takeIf { it >= 0L } ?: JsonObject.NULL)
            put("percent_downloaded", percent ?: JsonObject.NULL)
            put("speed_bytes_per_second", 0L)
            put("eta_seconds", JsonObject.NULL)
            put("stop_reason", stopReason)
            put("failure_reason", failureReason)
            put("start_time_ms", startTimeMs)
            put("update_time_ms", updateTimeMs)
            put("metadata", metadata)
        }
    }

    private fun stateName(download: DownloadEntry): String = when (download.state) {
        0 -> "queued"
        1 -> if (download.stopReason == STOP_REASON_USER_PAUSED) "paused" else "waiting_network"
        2 -> "downloading"
        3 -> "completed"
        4 -> "failed"
        5 -> "removing"
        // Codes not listed here, including 6, map to "unknown".
        7 -> "restarting"
        else -> "unknown"
    }

    /**
     * The message is passed on only if it is 1 to 160 letters, digits, dots, underscores or
     * hyphens. "query_limit_invalid" passes; a message with spaces becomes the generic code.
     */
    private fun Throwable.safeProtocolError(): String =
        message?.takeIf { it.matches(Regex("[A-Za-z0-9._-]{1,160}")) }
            ?: "download_command_invalid"
}
