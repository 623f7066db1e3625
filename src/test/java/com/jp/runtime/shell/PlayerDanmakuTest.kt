package com.jp.runtime.shell

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import androidx.media3.exoplayer.ExoPlayer
import com.jp.stubs.ApiServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.json.JSONObject
import java.io.File
import java.time.Duration

/** The danmaku overlay as a player composes it, fed by the stand-in API server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PlayerDanmakuTest {
    @get:Rule val temp = TemporaryFolder()
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var data: File
    private lateinit var server: ApiServer

    @Before
    fun setUp() {
        data = temp.newFolder()
        server = ApiServer(0, data)
        server.pointEndpoint(context)
        PlayerDanmakuGate.INSTANCE.reset(context)
    }

    private var running: ActivityController<ComponentActivity>? = null
    private var player: ExoPlayer? = null

    @After
    fun tearDown() {
        // The composition ends with its activity, so no effect of it outlives the test.
        player?.release()
        running?.pause()?.stop()?.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        server.close()
    }

    private fun serve(path: String, body: String) =
        File(data, path.removePrefix("/") + ".json").apply { parentFile!!.mkdirs() }.writeText(body)

    private fun comment(timeMs: Int, mode: String, text: String) =
        """{"time_ms":$timeMs,"mode":"$mode","color":"#FF8800","text":"$text"}"""

    /** One glyph drawn by the overlay: its bitmap size and where it went. */
    data class Glyph(val width: Int, val height: Int, val x: Float, val y: Float, val alpha: Int)

    private class Recorder : Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
        val glyphs = mutableListOf<Glyph>()
        val outlines = mutableListOf<Float>()
        override fun drawBitmap(bitmap: Bitmap, left: Float, top: Float, paint: Paint?) {
            glyphs += Glyph(bitmap.width, bitmap.height, left, top, paint?.alpha ?: 255)
        }
        override fun drawRoundRect(left: Float, top: Float, right: Float, bottom: Float, rx: Float, ry: Float, paint: Paint) {
            outlines += top
        }
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(5)
    }

    private fun overlay(activity: ComponentActivity): DanmakuCanvasView {
        fun find(view: View): DanmakuCanvasView? = view as? DanmakuCanvasView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }
        return find(activity.window.decorView)!!
    }

    /** Draws the overlay until count glyphs come out (their bitmaps are made in the background). */
    private fun draw(view: DanmakuCanvasView, count: Int): Recorder {
        val end = System.currentTimeMillis() + 60_000
        while (true) {
            val recorder = Recorder()
            view.draw(recorder)
            if (recorder.glyphs.size == count) return recorder
            check(System.currentTimeMillis() < end) { "drew ${recorder.glyphs}, wanted $count" }
            idle()
        }
    }

    private fun waitForRequest(path: String) {
        val end = System.currentTimeMillis() + 60_000
        while (server.requests.none { it.path.substringBefore('?') == path && it.status == 200 }) {
            check(System.currentTimeMillis() < end) { "no $path in ${server.requests}" }
            idle()
        }
    }

    /** The danmaku path of work workId, episode 1; each test has its own work (feeds are kept per process). */
    private fun prefix(workId: Long) = "/api/v1/works/$workId/episodes/1/danmaku"

    private fun start(workId: Long, lineKey: String? = null): Pair<ComponentActivity, ExoPlayer> {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        val player = ExoPlayer.Builder(activity).setLooper(Looper.getMainLooper()).build()
        running = controller
        this.player = player
        activity.setContent { PlayerDanmakuOverlay(workId, 1, lineKey, player, 0, Modifier.fillMaxSize()) }
        return activity to player
    }

    private fun centred(view: View, glyph: Glyph) = assertEquals(view.width / 2f, glyph.x + glyph.width / 2f, 1f)

    @Test
    fun cuesOfTheWindowAppearAtTheirTimesInLanesWithinTheAreaAndFollowSeeks() {
        val prefix = prefix(7)
        serve(
            "$prefix/source",
            """{"comments":[${comment(1000, "scroll", "一")},${comment(1200, "top", "顶顶")},""" +
                """${comment(1400, "bottom", "底底底")},${comment(9000, "scroll", "后后后后")}],"retry_after_ms":60000}""",
        )
        serve("$prefix/manifest", """{"segments":[${(0..4).joinToString { """{"url":"$prefix/segments/$it"}""" }}]}""")
        (0..4).forEach { serve("$prefix/segments/$it", "[]") }
        // Six comments at once in minute 3, more than the lanes of a quarter of the height.
        serve("$prefix/segments/3", "[${(1..6).joinToString { comment(200_500, "scroll", "弹".repeat(it)) }}]")
        val (activity, player) = start(7)
        player.seekTo(1_600)
        waitForRequest("$prefix/segments/1")
        val view = overlay(activity)
        val area = view.height * 0.25f

        // At 1.6 s the three comments before it show, the one at 9 s not yet: the scroll one in the
        // first lane, the top one below it, the bottom one in the last lane of the area, both centred.
        val (scroll, top, bottom) = draw(view, 3).glyphs.sortedBy { it.width }
        assertEquals(listOf(26, 44, 62), listOf(scroll.width, top.width, bottom.width))
        assertEquals(2f, scroll.y)
        assertTrue(top.y > scroll.y && bottom.y > top.y && bottom.y + bottom.height <= area)
        centred(view, top)
        centred(view, bottom)
        assertTrue(scroll.x > view.width - 30)

        // Seeking to 9.1 s: the top and bottom ones (4 s) are gone, the scroll one is still crossing,
        // the one at 9 s has entered behind it in the same lane.
        player.seekTo(9_100)
        val (first, later) = draw(view, 2).glyphs.sortedBy { it.width }
        assertEquals(listOf(26, 80), listOf(first.width, later.width))
        assertEquals(first.y, later.y)
        assertTrue(first.x + first.width < later.x)

        // Seeking to 200.6 s moves the window to minutes 2..4; with anti-overlap on, the six
        // comments take the four lanes of the area, one each, and the others are dropped.
        player.seekTo(200_600)
        waitForRequest("$prefix/segments/4")
        val crowd = draw(view, 4).glyphs
        assertEquals(4, crowd.map { it.y }.distinct().size)
        assertTrue(crowd.all { it.y + it.height <= area })
    }

    @Test
    fun toggleAndLookSettingsPersistAndApplyAndResetRestoresTheDefaults() {
        val prefix = prefix(8)
        serve(
            "$prefix/source",
            """{"comments":[${comment(1000, "scroll", "一")},${comment(1200, "top", "顶顶")},""" +
                """${comment(1400, "bottom", "底底底")}],"external_endpoint":"/ext/danmuku?url={url}",""" +
                """"external_address":"https://video.example/7/1.m3u8"}""",
        )
        // The external feed, at a path of the API's origin, is fetched plainly.
        serve("/ext/danmuku", """{"danmuku":[[1.3,"top","#00FFFF",0,"外外外外"]]}""")
        val (activity, player) = start(8)
        player.seekTo(1_600)
        waitForRequest("/ext/danmuku")
        val view = overlay(activity)
        val gate = PlayerDanmakuGate.INSTANCE
        val prefs = context.getSharedPreferences("jp-player-danmaku", 0)
        val defaults = draw(view, 4).glyphs
        assertTrue("the external feed's comment shows", defaults.any { it.width == 80 })
        assertTrue(defaults.all { it.alpha == 178 })

        gate.toggle(context)
        draw(view, 0)
        assertEquals(View.INVISIBLE, view.visibility)
        assertFalse(prefs.getBoolean("enabled", true))
        gate.toggle(context)
        draw(view, 4)
        assertTrue(prefs.getBoolean("enabled", false))

        // Fainter, larger, twice as fast, over the whole height, no top lane, no external feed.
        val look = DanmakuLook(opacity = 0.4f, fontSize = 24, speed = 5f, area = "full", top = false, externalVisible = false)
        gate.update(context, look)
        val (scroll, bottom) = draw(view, 2).glyphs.sortedBy { it.width }
        assertTrue(scroll.alpha == 102 && bottom.alpha == 102 && scroll.height > 30)
        assertEquals(view.width - (view.width + scroll.width - 8f) / 5_000f * 600f - 4f, scroll.x, 1f)
        assertTrue("the bottom lane is at the bottom of the full height", bottom.y + bottom.height > view.height * 0.9f)
        assertEquals(
            listOf(0.4f, 24, 5f, "full", false, false),
            listOf(
                prefs.getFloat("opacity", 0f), prefs.getInt("fontSize", 0), prefs.getFloat("speed", 0f),
                prefs.getString("area", null), prefs.getBoolean("top", true), prefs.getBoolean("externalVisible", true),
            ),
        )

        gate.reset(context)
        assertEquals(DanmakuLook(), gate.look)
        assertEquals(listOf(0.7f, "quarter", true), listOf(prefs.getFloat("opacity", 0f), prefs.getString("area", null), prefs.getBoolean("top", false)))
        assertTrue(draw(view, 4).glyphs.all { it.alpha == 178 })
    }

    @Test
    fun aSentCommentShowsAtOnceAsTheViewersOwnCueAndAnEmptyOneIsNotSent() {
        val prefix = prefix(9)
        serve("$prefix/source", """{"comments":[]}""")
        // The page's answer to what the shell hands it (ShellPageCommandsTest sends it through the shell and the page).
        val handed = mutableListOf<JSONObject>()
        PlayerDanmakuSubmission.sender = { body ->
            handed += body
            PlayerDanmakuSubmission.complete(JSONObject().put("requestId", body.getString("requestId")).put("ok", true))
        }
        val (activity, player) = start(9, lineKey = "线路一")
        player.seekTo(5_000)
        waitForRequest("$prefix/source")
        val view = overlay(activity)
        val gate = PlayerDanmakuGate.INSTANCE
        gate.update(context, gate.look.copy(sendMode = "top", sendColor = "#00FF00"))

        gate.draft = "  你好  "
        assertTrue(runBlocking { sendPlayerDanmakuDraft(context) }!!.isSuccess)
        assertEquals(
            listOf("你好", 5_000, "top", "#00FF00", "线路一", 9L, 1),
            listOf("text", "time_ms", "mode", "color", "line_key", "workId", "episodeIndex").map(handed.single()::get),
        )
        assertEquals("", gate.draft)
        // "我 · 你好" in its own outline, at once.
        val own = draw(view, 1)
        assertEquals(1, own.outlines.size)
        centred(view, own.glyphs.single())

        gate.draft = "   "
        assertNull("an empty comment is not sent", runBlocking { sendPlayerDanmakuDraft(context) })
        assertEquals(1, handed.size)
        PlayerDanmakuSubmission.close()
    }
}
