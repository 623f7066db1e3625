/*
 * Builds the shorts feed and turns a feed card into a playable stream, using encrypted API GET and
 * POST calls. The `feed` method leaves out works that `markMeaningfullyWatched` recorded in the
 * seen store and puts the requested start work first. The `resolve` method reads a work's context,
 * asks for a media access URL, and caches up to four results by work id. The `invalidate` method
 * drops one cached entry so the next `resolve` fetches it again. The `saveProgress` method queues
 * progress using the episode and line keys of a resolved playback.
 */
package com.jp.runtime.shorts

import android.content.Context
import com.jp.runtime.web.RuntimeEncryptedApiClient
import com.jp.runtime.web.RuntimePlaybackProgress
import com.jp.runtime.web.RuntimeProgressReporter
import org.json.JSONObject
import java.net.URLEncoder

/**
 * The feed request: channel scope, category, feed type (sort) and the works to leave out, e.g.
 * "/api/v1/shorts/feed?scope=comic&feed_type=recommended&exclude=3,7".
 */
internal fun shortFeedPath(scope: String?, category: String?, feedType: String?, excluded: List<Long>): String {
    // Each part is added only when present, and the list `excluded` only when non-empty. The order
    // is always scope, category, feed_type, exclude. Ids are joined with commas and not
    // URL-encoded.
    val query = listOfNotNull(
        scope?.let { "scope=" + URLEncoder.encode(it, "UTF-8") },
        category?.let { "category=" + URLEncoder.encode(it, "UTF-8") },
        feedType?.let { "feed_type=" + URLEncoder.encode(it, "UTF-8") },
        excluded.takeIf { it.isNotEmpty() }?.let { "exclude=" + it.joinToString(",") },
    )
    // With no parameters at all, the bare path is returned with no trailing "?".
    return if (query.isEmpty()) "/api/v1/shorts/feed" else "/api/v1/shorts/feed?" + query.joinToString("&")
}

class ShortsRepository(context: Context) {
    private val appContext = context.applicationContext
    private val seenStore = ShortSeenStore(appContext)
    /**
     * The third argument `true` makes this an access-ordered map, so reads refresh an entry.
     * `removeEldestEntry` then evicts the least recently used entry once there are more than four.
     * The map itself is not synchronized, which is why every access locks on it.
     */
    private val cache = object : LinkedHashMap<Long, ShortPlayback>(4, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, ShortPlayback>?): Boolean = size > 4
    }

    fun feed(startWorkId: Long? = null, scope: String? = null, category: String? = null, feedType: String? = null): List<ShortCard> {
        // Seen works are excluded only for the default (null) or "recommended" feed type. The
        // start work is kept out of the exclusion so the server may still return it.
        val excluded = if (feedType == null || feedType == "recommended") {
            seenStore.recentWorkIds().filter { startWorkId == null || it != startWorkId }
        } else {
            emptyList()
        }
        val response = get(shortFeedPath(scope, category, feedType, excluded))
        val array = response.getJSONArray("items")
        val items = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            ShortCard(
                item.getLong("id"),
                item.getString("title"),
                item.optString("synopsis"),
                item.optString("remarks"),
                item.optLong("like_count"),
                item.optLong("review_count"),
                item.optLong("share_count"),
                item.optBoolean("liked"),
            )
        }
        // The requested work leads the feed; it is loaded on its own when the feed doesn't contain it.
        val start = startWorkId?.takeIf { id -> items.none { it.id == id } }?.let { runCatching { cardFromContext(it) }.getOrNull() }
        // The result starts with the start card if the feed returned it, otherwise with the card
        // loaded from context. If that load failed, nothing is added. The other items follow. For
        // example, start 7 with items [3, 7, 9] gives [7, 3, 9].
        return buildList {
            startWorkId?.let { id -> items.firstOrNull { it.id == id }?.let(::add) }
            start?.let(::add)
            addAll(items.filter { startWorkId == null || it.id != startWorkId })
        }
    }

    fun markMeaningfullyWatched(workId: Long) {
        seenStore.mark(workId)
    }

    fun invalidate(workId: Long) {
        synchronized(cache) { cache.remove(workId) }
    }

    /**
     * The context response maps `summary` to the synopsis. It fills the review count from
     * `episode_comment_count`.
     */
    private fun cardFromContext(workId: Long): ShortCard {
        val response = get("/api/v1/shorts/$workId/context")
        val work = response.getJSONObject("work")
        val engagement = response.getJSONObject("engagement")
        return ShortCard(
            work.getLong("id"),
            work.getString("title"),
            work.optString("summary"),
            work.optString("remarks"),
            engagement.optLong("like_count"),
            response.optLong("episode_comment_count"),
            engagement.optLong("share_count"),
            engagement.optBoolean("liked"),
        )
    }

    fun resolve(card: ShortCard): ShortPlayback {
        // A cache hit returns at once without any network call.
        synchronized(cache) { cache[card.id] }?.let { return it }
        val context = get("/api/v1/shorts/${card.id}/context")
        val playback = context.getJSONObject("playback")
        // Uses the selected episode, else the first one. With neither, it throws.
        val episode = playback.optJSONObject("selected_episode")
            ?: playback.getJSONArray("episodes").optJSONObject(0)
            ?: error("short_episode_unavailable")
        // Only the first line is used. A missing or blank key means `preferred_line_key` is left
        // out of the access request.
        val line = playback.getJSONArray("lines").optJSONObject(0)
        val preferredLine = line?.optString("key").orEmpty()
        val access = post("/api/v1/media/access", JSONObject()
            .put("work_id", card.id).put("episode_key", episode.getString("key")).put("episode_index", episode.getInt("index"))
            .put("delivery_type", "playback").put("force_refresh", false)
            .apply { if (preferredLine.isNotBlank()) put("preferred_line_key", preferredLine) })
        val engagement = context.getJSONObject("engagement")
        val url = access.getString("url")
        // A non-https URL throws and nothing is cached.
        require(url.startsWith("https://"))
        // Values from the access response win, and episode and context values are fallbacks. The
        // default name uses index plus one, so index 0 gives "第1集". A blank line key becomes null.
        return ShortPlayback(
            url,
            access.optString("episode_key", episode.getString("key")),
            access.optInt("episode_index", episode.getInt("index")),
            episode.optString("name", "第${episode.getInt("index") + 1}集"),
            playback.getInt("episode_total"),
            access.optString("line_key", preferredLine).takeIf { it.isNotBlank() },
            access.optLong("resume_position_seconds", playback.optLong("resume_position_seconds")),
            engagement.optLong("like_count", card.likeCount),
            engagement.optLong("share_count", card.shareCount),
            context.optLong("episode_comment_count"),
            engagement.optBoolean("liked", card.liked),
            context.optBoolean("favorite"),
        ).also { value -> synchronized(cache) { cache[card.id] = value } }
    }

    /**
     * Position and duration are passed through unchanged, and the last progress flag is always
     * false.
     */
    fun saveProgress(playback: ShortPlayback, workId: Long, position: Long, duration: Long) {
        RuntimeProgressReporter.INSTANCE.enqueue(appContext, RuntimePlaybackProgress(
            workId, playback.episodeKey, playback.episodeIndex, playback.lineKey, position, duration, false,
        ))
    }

    private fun get(path: String): JSONObject = RuntimeEncryptedApiClient.get(appContext, path)
    private fun post(path: String, body: JSONObject): JSONObject = RuntimeEncryptedApiClient.post(appContext, path, body)
}
