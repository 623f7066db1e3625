/*
 * Tracks preloaded short videos keyed by a SHA-256 hex identity of their URL, and keeps at most
 * maxEntries of them in least-recently-used order. Each new identity gets a fresh rankingData
 * number, which the lookup methods and shouldPreload use as the key. upsert stores or refreshes an
 * entry, then marks it active or warm. When a different entry becomes active, the previous active
 * one moves to the newest warm slot. Overflow evicts cold entries first, then warm ones, and
 * upsert returns the evicted entries in its Update.
 */
package com.jp.runtime.shell

import java.util.LinkedHashMap
import java.util.LinkedHashSet

class ShortPreloadRegistry(
    private val maxEntries: Int = 7,
    private val maxWarmEntries: Int = 4,
) {
    /**
     * Counter for new identities. clear does not reset it, so rankingData numbers stay unique for
     * the life of the registry.
     */
    private var nextRankingData = 1
    /**
     * Null until an entry is marked ACTIVE, and again after clear. activeRankingData() reports
     * null as 0, which no entry can hold because numbering starts at 1.
     */
    private var activeRankingData: Int? = null

    // Access-ordered so that iteration starts with the least recently used entry.
    private val entriesByIdentity = LinkedHashMap<String, Entry>(16, 0.75f, true)
    /**
     * Insertion-ordered, oldest warm ranking first. rememberWarm trims from the front.
     */
    private val warmRankings = LinkedHashSet<Int>()

    /**
     * maxEntries >= 2 means that whenever the size exceeds it, at least one non-active entry
     * exists for the eviction loop to pick.
     */
    init {
        require(maxEntries >= 2)
        require(maxWarmEntries in 1 until maxEntries)
    }

    fun activeRankingData(): Int {
        return activeRankingData ?: 0
    }

    fun clear() {
        entriesByIdentity.clear()
        warmRankings.clear()
        activeRankingData = null
    }

    fun entries(): List<Entry> {
        return entriesByIdentity.values.toList()
    }

    /**
     * Linear scan by rankingData. It returns 0 when no entry has that number, for example after
     * eviction.
     */
    fun preloadDurationMs(rankingData: Int): Long {
        return entriesByIdentity.values
            .firstOrNull { it.rankingData == rankingData }
            ?.preloadDurationMs
            ?: 0L
    }

    /**
     * True only for a warm entry that is not currently active.
     */
    fun shouldPreload(rankingData: Int): Boolean {
        return rankingData != activeRankingData && warmRankings.contains(rankingData)
    }

    fun startPositionMs(rankingData: Int): Long {
        return entriesByIdentity.values
            .firstOrNull { it.rankingData == rankingData }
            ?.startPositionMs
            ?: 0L
    }

    fun upsert(
        url: String,
        slideIndex: Int,
        startPositionMs: Long,
        preloadDurationMs: Long,
        role: Role,
    ): Update {
        // The same URL always maps to the same identity, so a repeated upsert updates the existing
        // entry and keeps its rankingData.
        val identity = shortMediaIdentity(url)
        // The get call also moves an existing entry to the most recently used end. Negative times
        // are clamped to 0.
        val entry = entriesByIdentity[identity].let { current ->
            current?.copy(
                slideIndex = slideIndex,
                startPositionMs = startPositionMs.coerceAtLeast(0),
                preloadDurationMs = preloadDurationMs.coerceAtLeast(0),
            ) ?: Entry(
                identity = identity,
                url = url,
                slideIndex = slideIndex,
                rankingData = nextRankingData++,
                startPositionMs = startPositionMs.coerceAtLeast(0),
                preloadDurationMs = preloadDurationMs.coerceAtLeast(0),
            )
        }
        entriesByIdentity[identity] = entry
        when (role) {
            Role.ACTIVE -> {
                // Promoting an entry removes it from the warm set, and the entry it replaces as
                // active becomes the newest warm one.
                val previous = activeRankingData
                activeRankingData = entry.rankingData
                warmRankings.remove(entry.rankingData)
                if (previous != null && previous != entry.rankingData) {
                    rememberWarm(previous)
                }
            }
            Role.WARM -> {
                if (entry.rankingData != activeRankingData) {
                    rememberWarm(entry.rankingData)
                }
            }
        }
        // Example with maxEntries 7: an eighth distinct URL pushes the size to 8. The least
        // recently used entry that is neither active nor warm is removed; only if every non-active
        // entry is warm does a warm one go.
        val evicted = mutableListOf<Entry>()
        while (entriesByIdentity.size > maxEntries) {
            val currentEntries = entriesByIdentity.values.toList()
            // Prefer entries that are neither active nor warm; never evict the active one.
            val evictionCandidate =
                currentEntries.firstOrNull { it.rankingData != activeRankingData && it.rankingData !in warmRankings }
                    ?: currentEntries.firstOrNull { it.rankingData != activeRankingData }
                    ?: break
            entriesByIdentity.remove(evictionCandidate.identity)
            warmRankings.remove(evictionCandidate.rankingData)
            evicted += evictionCandidate
        }
        return Update(entry, evicted)
    }

    private fun rememberWarm(rankingData: Int) {
        // Skips rankings with no stored entry, so the warm set names only present entries.
        if (entriesByIdentity.values.none { it.rankingData == rankingData }) {
            return
        }
        // Removing and then adding moves an existing ranking to the end, marking it newest.
        warmRankings.remove(rankingData)
        warmRankings += rankingData
        // With maxWarmEntries 4, adding a fifth ranking drops the first one added.
        while (warmRankings.size > maxWarmEntries) {
            warmRankings.remove(warmRankings.first())
        }
    }

    /**
     * copy in upsert replaces slideIndex and both times but keeps identity, url and rankingData.
     */
    data class Entry(
        val identity: String,
        val url: String,
        val slideIndex: Int,
        val rankingData: Int,
        val startPositionMs: Long,
        val preloadDurationMs: Long,
    )

    /**
     * evicted is in eviction order and is empty when nothing overflowed.
     */
    data class Update(
        val entry: Entry,
        val evicted: List<Entry>,
    )

    enum class Role {
        ACTIVE,
        WARM,
    }
}
