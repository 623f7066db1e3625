/*
 * Checks ShortsRepository and ShortsPlaybackCoordinator against a local ApiServer and an HTTPS
 * MediaServer. The serve helper writes the body a path should get as a JSON file under the
 * ApiServer's data folder. setUp gives works 1 to 3 a default context and makes media access
 * return the media server's movie.mp4, so each test only overrides what it needs. Assertions count
 * and inspect the requests the ApiServer recorded. The coordinator test advances the main looper
 * by hand until the player reaches the expected state or position.
 */
package com.jp.runtime.shorts

import android.app.Application
import android.os.Looper
import androidx.media3.common.Player
import com.jp.stubs.ApiServer
import com.jp.stubs.MediaServer
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/** The feed, resolve, preload and resume rules of the shorts screen, on the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ShortsRulesTest {
    @get:Rule val temp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var data: File
    private lateinit var api: ApiServer
    private lateinit var media: MediaServer
    private lateinit var repository: ShortsRepository

    @Before
    fun setUp() {
        data = temp.newFolder()
        api = ApiServer(0, data)
        api.pointEndpoint(context)
        media = MediaServer.startHttps()
        repository = ShortsRepository(context)
        // Each of works 1, 2 and 3 gets one episode (key e1, index 0), no selected episode and a
        // resume point of 4 seconds.
        for (id in 1..3) context(id)
        access(media.url("/movie.mp4"))
    }

    /** The coordinator's Compose state schedules work on the main looper: it runs before the looper is reset. */
    @After
    fun tearDown() {
        shadowOf(Looper.getMainLooper()).idle()
        api.close()
        media.close()
    }

    /**
     * The leading slash is stripped and ".json" is appended, so "/api/v1/shorts/1/context" becomes
     * api/v1/shorts/1/context.json under data. body.toString() lets JSONObject and JSONArray
     * bodies be passed directly.
     */
    private fun serve(path: String, body: Any) =
        File(data, path.removePrefix("/") + ".json").apply { parentFile!!.mkdirs() }.writeText(body.toString())

    /**
     * A null selected episode is written as JSONObject.NULL, so the key is present with a JSON
     * null value rather than missing. resume_position_seconds 4 is the server resume point that
     * the coordinator test expects as at least 4000 ms.
     */
    private fun context(id: Int, episodes: JSONArray = JSONArray().put(JSONObject().put("key", "e1").put("index", 0)), selected: JSONObject? = null) =
        serve("/api/v1/shorts/$id/context", JSONObject()
            .put("work", JSONObject().put("id", id).put("title", "短剧$id"))
            .put("engagement", JSONObject())
            .put("playback", JSONObject().put("episodes", episodes).put("selected_episode", selected ?: JSONObject.NULL)
                .put("lines", JSONArray()).put("episode_total", 3).put("resume_position_seconds", 4)))

    private fun access(url: String) = serve("/api/v1/media/access", JSONObject().put("url", url))

    private fun card(id: Int) = ShortCard(id.toLong(), "短剧$id", "", "", 0, 0, 0, false)

    /**
     * Only requests carrying the X-JP-Crypto-Version header are kept, so the counts and last()
     * below ignore requests without it.
     */
    private fun paths(prefix: String) = api.requests.filter { it.path.startsWith(prefix) && it.headers.containsKey("X-JP-Crypto-Version") }

    /**
     * Each round advances the main looper by 10 ms of shadow time and then sleeps 5 ms of real
     * time, so looper tasks and background threads both make progress. The test fails after 60 s
     * of wall-clock time.
     */
    private fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    @Test
    fun feedLeavesOutSeenWorksOnlyWhenRecommendedAndPutsTheStartWorkFirst() {
        serve("/api/v1/shorts/feed", JSONObject().put("items", JSONArray().put(JSONObject().put("id", 1).put("title", "短剧1"))
            .put(JSONObject().put("id", 2).put("title", "短剧2"))))
        // Work 5 is marked twice but is listed once.
        ShortSeenStore(context).apply { mark(5); mark(3); mark(5) }
        assertEquals(listOf(5L, 3L), ShortSeenStore(context).recentWorkIds())

        // Work 3 is not in the feed: it is loaded on its own and leads; seen, it is still not left out.
        assertEquals(listOf(3L, 1L, 2L), repository.feed(3, null, null, null).map { it.id })
        // With no feed type, seen works are still excluded, except start work 3, which leaves only
        // exclude=5.
        assertEquals("/api/v1/shorts/feed?exclude=5", paths("/api/v1/shorts/feed").last().path)
        // For the "latest" feed no exclude parameter is sent. Start work 2 is already in the feed,
        // so it is moved to the front, not added twice: 2, 1.
        assertEquals(listOf(2L, 1L), repository.feed(2, "live_action", null, "latest").map { it.id })
        assertEquals("/api/v1/shorts/feed?scope=live_action&feed_type=latest", paths("/api/v1/shorts/feed").last().path)
        // A start work that cannot be loaded is dropped; the feed still comes.
        assertEquals(listOf(1L, 2L), repository.feed(9, null, "a b", "recommended").map { it.id })
        // The category "a b" is form-encoded as a+b. Start work 9 failed to load, so both seen ids
        // 5 and 3 are excluded.
        assertEquals("/api/v1/shorts/feed?category=a+b&feed_type=recommended&exclude=5,3", paths("/api/v1/shorts/feed").last().path)
    }

    @Test
    fun resolveTakesTheSelectedEpisodeAndOnlyHttpsMedia() {
        // The selected episode (e2, index 1) wins over the first entry of the episodes list. Its
        // name and the access request's episode_index both come from index 1.
        context(1, selected = JSONObject().put("key", "e2").put("index", 1))
        val playback = repository.resolve(card(1))
        assertEquals("e2", playback.episodeKey)
        assertEquals("第2集", playback.episodeName)
        // episode_index in the access request is zero-based, so adding 1 gives the episode number
        // 2.
        assertEquals(2, JSONObject(paths("/api/v1/media/access").last().body).getInt("episode_index") + 1)

        // An empty episodes list with no selected episode leaves nothing to play, so resolve
        // throws IllegalStateException.
        context(2, episodes = JSONArray())
        assertThrows(IllegalStateException::class.java) { repository.resolve(card(2)) }
        // Media access now returns an http URL for every work, and resolve rejects it with
        // IllegalArgumentException.
        access(media.url("/movie.mp4").replace("https:", "http:"))
        assertThrows(IllegalArgumentException::class.java) { repository.resolve(card(3)) }
        assertThrows(IllegalArgumentException::class.java) { repository.resolve(card(3)) }
        assertEquals("nothing is cached for a refused URL", 2, paths("/api/v1/shorts/3/context").size)
    }

    @Test
    fun onlyDirectNeighboursArePreloadedAndAWorkResumesWhereItWasLeft() {
        // onResume is called before activate, as the screen would do.
        val coordinator = ShortsPlaybackCoordinator(context, repository)
        coordinator.onResume()
        runBlocking { coordinator.activate(card(1), 0) }
        runUntil { coordinator.player.playbackState == Player.STATE_READY }
        assertTrue("starts at the server's resume point", coordinator.player.currentPosition >= 4_000)
        // Index 2 is two pages from the active index 0, so preload makes no request.
        runBlocking { coordinator.preload(card(3), 2) }
        assertEquals("two pages away: not resolved", 0, paths("/api/v1/shorts/3/context").size)
        runBlocking { coordinator.preload(card(2), 1) }
        assertEquals(1, paths("/api/v1/shorts/2/context").size)
        // Playback runs past 6 s so that the locally kept position is later than the server's 4 s
        // resume point.
        runUntil { coordinator.player.currentPosition >= 6_000 }
        coordinator.release()

        // The next screen starts at the last work, where it was left rather than at the server's point.
        val next = ShortsPlaybackCoordinator(context, repository)
        // A null argument still yields work 1, the last work activated by the released
        // coordinator.
        assertEquals(1L, next.preferredWorkId(null))
        runBlocking { next.activate(card(1), 0) }
        runUntil { next.player.playbackState == Player.STATE_READY }
        assertTrue(next.player.currentPosition >= 6_000)
        runBlocking { next.activate(card(2), 1) }
        assertEquals("the preloaded neighbour is not resolved again", 1, paths("/api/v1/shorts/2/context").size)
        next.release()
    }
}
