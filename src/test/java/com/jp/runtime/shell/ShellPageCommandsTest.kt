package com.jp.runtime.shell

import android.widget.FrameLayout
import android.widget.ListView
import androidx.mediarouter.media.MediaItemStatus
import androidx.mediarouter.media.MediaRouter
import com.jp.stubs.ApiServer
import com.jp.stubs.MediaServer
import com.jp.stubs.StandInTvRouteProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The page's native commands (cast, shorts, danmaku, the download query) sent through the web-message path to the
 * ShellActivity that the program's start opens.
 */
@RunWith(RobolectricTestRunner::class)
class ShellPageCommandsTest {
    /**
     * Gives each test a fresh folder from which ApiServer serves its canned JSON answers.
     */
    @get:Rule val temp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private val page = ShellPage()
    /**
     * page.shell is lateinit, so reading this before start() throws instead of returning null.
     */
    private val shell get() = page.shell
    private val closing = mutableListOf<AutoCloseable>()
    /**
     * Lazy, so only tests that use media start a media server, and that server is registered for
     * closing as soon as it starts.
     */
    private val media by lazy { MediaServer.start().also(closing::add) }

    private fun start() = page.start()

    private fun <T : Any> await(found: () -> T?): T = page.await(found)

    @After
    fun endProcess() {
        // The page's screens and process-wide parts end first; only then are the servers in
        // closing shut.
        page.close()
        closing.forEach(AutoCloseable::close)
    }

    @Test
    fun castOpenPlaysOnTheChosenTvAndTheCommandsActOnIt() {
        start()
        val tv = StandInTvRouteProvider(app)
        MediaRouter.getInstance(shell).addProvider(tv)
        /** Sends the command and gives the count of castingState events before it. */
        fun cast(action: String, vararg fields: Pair<String, Any>) = page.events("castingState").size.also {
            // Each pair becomes a param next to action, so "routeId" to id sends
            // {"action":"selectRoute","routeId":id}.
            page.send("cast.command", JSONObject().put("action", action).apply { fields.forEach { (k, v) -> put(k, v) } })
        }
        fun awaitState(state: String, after: Int) = page.event("castingState", after) { it.getString("state") == state }

        val url = media.url("/movie.mp4")
        page.send("cast.open", JSONObject().put("url", url).put("mimeType", "video/mp4").put("title", "影片").put("systemChooser", true))
        val route = page.event("castingState") { it.getJSONArray("routes").length() > 0 }.getJSONArray("routes").getJSONObject(0)
        assertEquals(StandInTvRouteProvider.ROUTE_NAME, route.getString("name"))
        // Opened again, the new chooser replaces the first, whose dismissal leaves discovery on.
        page.send("cast.open", JSONObject().put("url", url).put("mimeType", "video/mp4").put("title", "影片").put("systemChooser", true))
        // found returns at once, so this runs only one 50 ms looper pass, which lets the second
        // chooser replace the first.
        page.await { Unit }
        assertTrue(page.events("castingState").last().getBoolean("discovering"))
        val list = ShadowDialog.getLatestDialog().findViewById<ListView>(androidx.mediarouter.R.id.mr_chooser_list)!!
        await { list.adapter.count.takeIf { it > 0 } }
        assertEquals(StandInTvRouteProvider.ROUTE_NAME, (list.adapter.getItem(0) as MediaRouter.RouteInfo).name)

        cast("selectRoute", "routeId" to route.getString("id"))
        val requested = page.event("castingState") { it.optString("code") == "play_requested" }
        val playing = page.event("castingState") { it.getString("state") == "playing" }
        // indexOf compares the same detail objects that event returned, so this requires
        // play_requested to arrive before playing.
        assertTrue(page.events("castingState").indexOf(playing) > page.events("castingState").indexOf(requested))
        assertTrue(playing.getBoolean("route_selected"))
        // The TV holds the very URL that cast.open sent.
        assertEquals(url, tv.itemUri().toString())

        awaitState("paused", cast("pause"))
        assertEquals(MediaItemStatus.PLAYBACK_STATE_PAUSED, tv.itemStatus().playbackState)
        // No castingState is awaited for a seek; the wait below reads the TV's reported position
        // until it reaches 60 000 ms.
        cast("seek", "positionMs" to 60_000L)
        await { tv.itemStatus().takeIf { it.contentPosition == 60_000L } }
        awaitState("playing", cast("resume"))
        assertFalse(awaitState("disconnected", cast("disconnect")).getBoolean("route_selected"))
        // After disconnect the TV has no session left.
        assertNull(tv.sessionId())
    }

    @Test
    fun aNonHttpUrlAndAnUnknownRouteAreRefused() {
        start()
        val tv = StandInTvRouteProvider(app)
        MediaRouter.getInstance(shell).addProvider(tv)
        // An id that no provider offers is answered with a castingState error whose code is
        // route_not_found.
        page.send("cast.command", JSONObject().put("action", "selectRoute").put("routeId", "no-such-tv"))
        assertEquals("route_not_found", page.event("castingState") { it.has("error") }.getJSONObject("error").getString("code"))

        // cast.open itself is answered ok for a file URL; the refusal comes only when a route is
        // selected.
        page.send("cast.open", JSONObject().put("url", "file:///sdcard/film.mp4"))
        val route = page.event("castingState") { it.getJSONArray("routes").length() > 0 }.getJSONArray("routes").getJSONObject(0)
        page.send("cast.command", JSONObject().put("action", "selectRoute").put("routeId", route.getString("id")))
        assertFalse(page.event("castingState") { it.optString("code") == "invalid_media_uri" }.getBoolean("accepted"))
        // Because the media was refused, the TV never receives an item.
        assertNull(tv.itemUri())
    }

    @Test
    fun aListQueryTakesTheFullListLimitAndAnItemQueryItsOwn() {
        start()
        // The admin refuses a page of more than 200; the shell asks the whole list at 200.
        page.send("downloads.command", JSONObject().put("action", "query").put("requestId", "q1").put("limit", 500))
        // The snapshot echoes requestId as request_id, which tells this answer apart from any
        // other query.
        val list = page.event("downloadSnapshot") { it.optString("request_id") == "q1" }
        assertTrue(list.toString(), list.getBoolean("ok"))
        // A requested limit of 500 comes back as 200.
        assertEquals(200, list.getInt("limit"))
        page.send("downloads.command", JSONObject().put("action", "query").put("requestId", "q2").put("contentId", "work:9:e1"))
        // Querying by contentId asks for that one item, so the limit is 1.
        assertEquals(1, page.event("downloadSnapshot") { it.optString("request_id") == "q2" }.getInt("limit"))
    }

    @Test
    fun shortsCommandsDriveTheShortPlayerAndItsStateReachesThePage() {
        start()
        val urls = (0..2).map { media.url("/movie.mp4?short=$it") }
        val items = JSONArray(urls.map { JSONObject().put("url", it) })
        page.send("shorts.warm", JSONObject().put("items", items))
        // Warming the list fetches the first item from the media server, seen in its request log.
        await { media.requested.firstOrNull { it.endsWith("?short=0") } }
        // A layout that comes before the player is prepared is applied once it is.
        page.send("shorts.layout", JSONObject().put("x", 10).put("y", 40).put("width", 300).put("height", 500))
        page.send("shorts.prepare", JSONObject().put("items", items).put("index", 1))
        // Preparing at index 1 makes the second URL the one that plays.
        val playing = page.event("shortPlayerState") { it.optBoolean("playing") }
        assertEquals(urls[1], playing.getString("url"))
        val container = shell.webRuntime.webView.parent as FrameLayout
        val host = container.getChildAt(0)
        // The native host is the container's child 0 and the web view sits at a higher index, so
        // the page is drawn over the player.
        assertTrue("the host sits under the web view", container.indexOfChild(shell.webRuntime.webView) > 0)
        val density = shell.resources.displayMetrics.density
        // Page units are scaled by density: at density 2, a width of 300 and a y of 40 become 600
        // px and a top margin of 80 px.
        assertEquals(listOf((300 * density).toInt(), (40 * density).toInt()), (host.layoutParams as FrameLayout.LayoutParams).let { listOf(it.width, it.topMargin) })

        // Counting first makes the waits below see only state sent after each command.
        var seen = page.events("shortPlayerState").size
        page.send("shorts.visibility", JSONObject().put("visible", false))
        // Hiding the player stops playback and reports visible as false.
        assertFalse(page.event("shortPlayerState", seen) { !it.optBoolean("playing") }.getBoolean("visible"))
        seen = page.events("shortPlayerState").size
        page.send("shorts.command", JSONObject().put("action", "fullscreen").put("enabled", true))
        assertTrue(page.event("shortPlayerState", seen).getBoolean("fullscreen"))
    }

    @Test
    fun aCommentSentInAPlayerGoesThroughThePageAndItsResultCompletesTheSend() {
        val prefix = "/api/v1/works/9/episodes/1/danmaku"
        val data = temp.newFolder()
        // ApiServer answers the danmaku path from this file with {"id":"d-1"}.
        File(data, "$prefix.json").apply { parentFile!!.mkdirs() }.writeText("""{"id":"d-1"}""")
        val api = ApiServer(0, data).also(closing::add)
        start()
        api.pointEndpoint(app)
        page.send("app.ready")
        // What the player's danmaku overlay holds: its work, episode, line and position, and the editor's draft.
        val gate = PlayerDanmakuGate.INSTANCE
        gate.workId = 9
        gate.episodeIndex = 1
        gate.lineKey = "线路一"
        gate.positionMs = 5_000
        gate.draft = "你好"
        val player = CoroutineScope(Dispatchers.IO)
        // The send suspends until the page returns danmaku.result, so it runs on an IO thread
        // while this thread drives the main looper and answers.
        val sent = player.async { sendPlayerDanmakuDraft(shell) }

        // The page posts what it is handed through the API proxy and answers.
        val body = page.event("danmakuSend")
        // The page proxies API calls to this origin.
        val origin = page.send("api.origin").getJSONObject("result").getString("origin")
        // This copies only the five named fields from the event detail, leaving requestId and any
        // other keys out of the POST body.
        val post = JSONObject(body, arrayOf("text", "time_ms", "mode", "color", "line_key"))
        page.send("api.request", JSONObject().put("origin", origin).put("path", prefix).put("method", "POST").put("body", post.toString()))
        // Answering with the event's requestId completes the pending send.
        page.send("danmaku.result", JSONObject().put("requestId", body.getString("requestId")).put("ok", true))
        assertTrue(runBlocking { sent.await() }!!.isSuccess)
        val posted = JSONObject(api.requests.single { it.method == "POST" && it.path == prefix }.body)
        // The POST carries the draft, the 5 000 ms position and the line key set on the gate, plus
        // scroll mode and #FFFFFF colour.
        assertEquals(listOf("你好", 5_000, "scroll", "#FFFFFF", "线路一"), listOf("text", "time_ms", "mode", "color", "line_key").map(posted::get))
        // A successful send clears the draft and records one sent cue.
        assertEquals("", gate.draft)
        assertEquals(1, gate.sentCues.size)

        gate.draft = "再来"
        val refused = player.async { sendPlayerDanmakuDraft(shell) }
        // after = 1 skips the first danmakuSend, so this waits for the second send's event.
        val second = page.event("danmakuSend", 1)
        page.send("danmaku.result", JSONObject().put("requestId", second.getString("requestId")).put("ok", false).put("message", "发送太频繁"))
        // A refused result fails the send with the page's message.
        assertEquals("发送太频繁", runBlocking { refused.await() }!!.exceptionOrNull()?.message)
        // Once the shell is gone, a send has nowhere to go.
        page.screens.last().pause().stop().destroy()
        // With the shell destroyed, the send fails at once with this message, and no page answer
        // is needed.
        assertEquals("请返回影片页后重试", runBlocking { sendPlayerDanmakuDraft(shell) }!!.exceptionOrNull()?.message)
        // A failed send leaves the draft as it was.
        assertEquals("再来", gate.draft)
    }
}
