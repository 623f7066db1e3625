/*
 * Caches up to two danmaku feeds by key, purging entries older than two minutes on each
 * synchronized lookup and evicting the least recently used beyond two.
 */
package com.jp.runtime.shell

internal class PlayerDanmakuFeedStore(
    private val nowMs: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    // Access-ordered, so the least recently used feed comes first and is evicted first.
    private val entries =
        LinkedHashMap<DanmakuFeedKey, Entry>(2, 0.75f, true)

    @Synchronized
    fun get(
        key: DanmakuFeedKey,
        factory: () -> PlayerDanmakuFeed,
    ): PlayerDanmakuFeed {
        val now = nowMs()
        val iterator = entries.entries.iterator()
        while (iterator.hasNext()) {
            // Age counts from creation, not last access, so even busy feeds expire.
            if (now - iterator.next().value.created >= FEED_TTL_MS) iterator.remove()
        }
        // A hit that lacks cached cues is rebuilt by the factory and overwritten.
        return entries[key]?.takeIf { it.feed.hasCachedCues }?.feed ?:
            factory().also {
                entries[key] = Entry(now, it)
                while (entries.size > MAX_FEEDS) entries.remove(entries.keys.first())
            }
    }

    data class Entry(
        val created: Long,
        val feed: PlayerDanmakuFeed,
    )

    private companion object {
        const val MAX_FEEDS = 2; const val FEED_TTL_MS = 120_000L
    }
}
