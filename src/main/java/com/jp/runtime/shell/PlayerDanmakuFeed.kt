/*
 * Produces the danmaku cues around a playback position. Each read, under a mutex, refreshes the
 * base cue list from the source when refreshAt has passed. Depending on the response, that refresh
 * also merges cues from external URLs or replaces the segment URL list from the manifest. The read
 * then loads the segment window for the time in parallel, caches the results and merges them with
 * the base list. Failed loads are retried after backoff, and retryDelayMs tells the caller when
 * the next refresh or retry is due.
 */
package com.jp.runtime.shell

import com.jp.runtime.shell.PlayerDanmakuContentKt.danmakuSegmentWindow
import com.jp.runtime.shell.PlayerDanmakuContentKt.externalDanmakuUrl
import com.jp.runtime.shell.PlayerDanmakuContentKt.parsePlayerDanmakuComments
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.min

internal class PlayerDanmakuFeed(
    private val source: suspend () -> JSONObject?,
    private val manifest: suspend () -> JSONObject?,
    private val segment: suspend (String) -> List<PlayerDanmakuCue>?,
    private val external: suspend (String) -> List<PlayerDanmakuCue>?,
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
    private val includeExternal: Boolean = true,
    private val attemptMs: Long = 8_000,
) {
    // Remembers external cues along with the candidate URLs that produced them and an expiry time,
    // so a later refresh with the same candidates can reuse them.
    data class ExternalHit(
        val candidates: List<String>,
        val cues: List<PlayerDanmakuCue>,
        val until: Long,
    )

    private var externalHit: ExternalHit? = null
    // Volatile because it is written inside the mutex but may be read by callers without it.
    @Volatile
    var hasCachedCues = false
        private set
    // Set once external_candidates appears and never cleared here; from then on the manifest and
    // segment path is skipped.
    private var scopedSource = false
    private val mutex = Mutex()
    private var base: List<PlayerDanmakuCue> = emptyList()
    private var urls: List<String> = emptyList()
    private val cached = mutableMapOf<String, List<PlayerDanmakuCue>>()
    private val failedUntil = mutableMapOf<String, Long>()
    // MIN_VALUE makes the first read always refresh.
    private var refreshAt = Long.MIN_VALUE
    private var segmentRetryAt = Long.MAX_VALUE

    suspend fun read(timeMs: Long): List<PlayerDanmakuCue> =
        withContext(Dispatchers.IO) {
            mutex.withLock {
                if (nowMs() >= refreshAt) refresh()
                val wanted = danmakuSegmentWindow(urls, timeMs)
                val keep = wanted.toSet()
                // Dropping entries outside the current window keeps both maps bounded to the
                // window.
                cached.keys.retainAll(keep)
                failedUntil.keys.retainAll(keep)
                val requests = wanted
                    .filterNot(cached::containsKey)
                    .filter { nowMs() >= failedUntil[it] ?: Long.MIN_VALUE }
                coroutineScope {
                    // Segments load concurrently, and attempt turns any thrown failure into null.
                    requests.map { url -> async { url to attempt { segment(url) } } }.awaitAll()
                }.forEach { (url, loaded) ->
                    if (loaded == null) {
                        failedUntil[url] = nowMs() + 5_000
                    } else {
                        failedUntil.remove(url)
                        cached[url] = loaded
                    }
                }
                hasCachedCues = base.isNotEmpty() || cached.values.any { it.isNotEmpty() }
                segmentRetryAt = failedUntil.values.minOrNull() ?: Long.MAX_VALUE
                // Keeps base cues from 10 s before to 120 s after the time; for timeMs 5000 the
                // range is 0 to 124999.
                val live = base.filter { cue ->
                    cue.timeMs >= (timeMs - 10_000).coerceAtLeast(0) &&
                        cue.timeMs < timeMs + 120_000
                }
                // Base cues come first, so dedupe keeps them over duplicate segment cues.
                dedupe(live + wanted.flatMap { cached[it].orEmpty() })
            }
        }

    fun retryDelayMs(): Long? {
        val retryAt = min(refreshAt, segmentRetryAt)
        val now = nowMs()
        return when {
            retryAt == Long.MAX_VALUE -> null
            // An overdue retry gives 1 rather than 0, so the caller still waits a little.
            retryAt <= now -> 1
            else -> retryAt - now
        }
    }

    private suspend fun refresh() {
        val data = attempt(source)
        val comments = parsePlayerDanmakuComments(data?.optJSONArray("comments"))
        if (!includeExternal) {
            if (data != null) base = dedupe(comments)
            urls = emptyList()
            // retry_after_ms is clamped to 5–60 s; 90000 becomes 60000, and with no data the wait
            // is 5000.
            refreshAt = nowMs() + (data?.optLong("retry_after_ms", 30_000) ?: 5_000).coerceIn(5_000, 60_000)
            return
        }
        val wait = (data?.optLong("retry_after_ms", 30_000) ?: 5_000).coerceIn(5_000, 60_000)
        val candidates: JSONArray? = data?.optJSONArray("external_candidates")?.also { scopedSource = true }
        // Once scoped, a failed source leaves base untouched until the next try.
        if (scopedSource && data == null) {
            refreshAt = nowMs() + wait
            return
        }
        if (scopedSource && candidates == null) {
            // With no candidates, an unexpired external hit is still merged into the fresh
            // comments.
            base = dedupe(comments + externalHit?.takeIf { nowMs() < it.until }?.cues.orEmpty())
            refreshAt = nowMs() + wait
            return
        }
        // Only the first three candidates are used, with duplicate URLs removed.
        val list = candidates?.let {
            (0 until min(3, it.length())).mapNotNull { index ->
                val item = it.optJSONObject(index)
                externalDanmakuUrl(item?.opt("endpoint") as? String, item?.opt("address") as? String)
            }.distinct()
        } ?: listOfNotNull(
            externalDanmakuUrl(
                data?.optString("external_endpoint", ""),
                data?.optString("external_address", ""),
            ),
        )
        val cached = externalHit
        if (scopedSource && cached != null && cached.candidates == list && nowMs() < cached.until) {
            base = dedupe(comments + cached.cues)
            urls = emptyList()
            refreshAt = nowMs() + wait
            return
        }
        externalHit = null
        // The first URL that returns a non-empty list within attemptMs wins; the others are not
        // tried.
        val xmlCues = list.firstNotNullOfOrNull { url ->
            withTimeoutOrNull(attemptMs) { attempt { external(url) } }?.takeIf(List<PlayerDanmakuCue>::isNotEmpty)
        }
        if (xmlCues != null) {
            base = dedupe(comments + xmlCues)
            urls = emptyList()
            if (scopedSource) externalHit = ExternalHit(list, xmlCues, nowMs() + 300_000)
            // An unscoped external success never schedules another refresh.
            refreshAt = if (scopedSource) nowMs() + wait else Long.MAX_VALUE
            return
        }
        if (scopedSource) {
            if (data != null) base = dedupe(comments)
            urls = emptyList()
            refreshAt = nowMs() + wait
            return
        }
        val manifestData = attempt(manifest)
        val nextUrls = (manifestData?.optJSONArray("segments"))?.let { segments ->
            (0 until segments.length()).mapNotNull { index ->
                segments.optJSONObject(index)?.optString("url", "")?.takeIf { it.startsWith("/api/v1/") }
            }
        }.orEmpty()
        if (data != null) base = dedupe(comments)
        // An empty manifest keeps the previous segment URLs.
        if (nextUrls.isNotEmpty()) urls = nextUrls
        refreshAt = when {
            // Refreshing stops only when there are no external URLs, the source responded and
            // segments were found.
            list.isEmpty() && data != null && nextUrls.isNotEmpty() -> Long.MAX_VALUE
            else -> nowMs() + wait
        }
    }

    // CancellationException is rethrown, so cancellation and withTimeoutOrNull timeouts still
    // propagate; every other failure becomes null.
    private suspend fun <T> attempt(block: suspend () -> T?): T? = try {
        block()
    } catch (failure: CancellationException) {
        throw failure
    } catch (e: Exception) {
        null
    }

    private fun dedupe(items: List<PlayerDanmakuCue>): List<PlayerDanmakuCue> {
        val seen = mutableSetOf<String>()
        return buildList {
            // Cues are identified by time, mode and text, and the first occurrence is kept in its
            // original order.
            items.forEach { cue -> if (seen.add("${cue.timeMs}|${cue.mode}|${cue.text}")) add(cue) }
        }
    }
}
