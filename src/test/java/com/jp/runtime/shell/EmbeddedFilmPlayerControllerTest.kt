/*
 * Drives EmbeddedFilmPlayerController directly inside a Robolectric ComponentActivity. The
 * activity's content is a FrameLayout that holds a plain View in the web view's place, and the
 * controller is attached to that container and fed the JSON commands. Each test reads results
 * through three channels: the host view's layout params and child index in the container, the
 * access requests the ApiServer recorded, and the details the controller reports through its
 * callback into events. The player's Compose UI is read through semantics nodes. until pumps the
 * main looper and runs a layout pass by hand, because that root is never drawn. tearDown releases
 * the player before the activity goes down, then resets process-wide decoder and media-router
 * state.
 */
package com.jp.runtime.shell

import android.app.Application
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.mediarouter.media.MediaRouter
import com.jp.stubs.ApiServer
import com.jp.stubs.MediaServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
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
import java.io.File
import java.time.Duration

/**
 * The embedded film player as ShellActivity drives it from the page's player.* commands: over the
 * web view in the shell's container, the media resolved from the stand-in API server and played
 * from the stand-in media server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EmbeddedFilmPlayerControllerTest {
    /**
     * A fresh data directory for each test, so an access.json written by one test is never seen by
     * the next.
     */
    @get:Rule val temp = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var media: MediaServer
    private lateinit var api: ApiServer
    private lateinit var data: File
    private lateinit var run: ActivityController<ComponentActivity>
    private lateinit var activity: ComponentActivity
    private lateinit var container: FrameLayout
    private lateinit var web: View
    private lateinit var player: EmbeddedFilmPlayerController
    /**
     * Every detail the controller reports, in arrival order. The callback asserts the type, so a
     * report of any other type fails inside the controller's own call.
     */
    private val events = mutableListOf<JSONObject>()

    @Before
    fun setUp() {
        media = MediaServer.start()
        data = temp.newFolder()
        api = ApiServer(0, data)
        // The application is pointed at this server before any controller exists, so the first
        // embed already resolves against it.
        api.pointEndpoint(app)
        // Each test starts with movie.mp4 as the access answer. A test that needs another clip
        // rewrites it with serveMedia before the next resolution.
        serveMedia("/movie.mp4")
        run = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity = run.get()
        container = FrameLayout(activity).also(activity::setContentView)
        // The placeholder is the container's first child, filling it. Assertions compare the
        // host's index with childCount - 1 to tell whether the player sits above it.
        web = View(activity).also { container.addView(it, FrameLayout.LayoutParams(-1, -1)) }
        player = EmbeddedFilmPlayerController(activity) { type, detail ->
            assertEquals("playerChromeAction", type)
            events += detail
        }
    }

    @After
    fun tearDown() {
        // The player is destroyed first, then the activity. The looper is drained so that posted
        // work runs before the decoder cache and the global router are reset and the servers
        // close. It is drained once more after that.
        player.destroy()
        run.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        MediaCodecUtil.clearDecoderInfoCache()
        MediaRouter.resetGlobalRouter()
        api.close()
        media.close()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun serveMedia(path: String) {
        // mkdirs creates api/v1/media under the data folder on first use. writeText replaces any
        // earlier answer.
        File(data, "api/v1/media/access.json").apply { parentFile!!.mkdirs() }
            .writeText(JSONObject().put("url", media.url(path)).toString())
    }

    /**
     * Only access calls are kept, parsed from their bodies. Their count equals the number of times
     * the controller resolved a stream, which the update assertions rely on.
     */
    private fun accessRequests() = api.requests.filter { it.path == "/api/v1/media/access" }.map { JSONObject(it.body) }

    /**
     * The defaults place the player at 10,40 with a size of 300x170 before density scaling. extra
     * runs last, so a test can add keys or override these.
     */
    private fun embed(extra: JSONObject.() -> Unit = {}) {
        player.attachTo(container)
        player.embed(
            JSONObject().put("workId", 42).put("episodeKey", "ep-1").put("episodeIndex", 0).put("lineKey", "a")
                .put("title", "山河故人").put("x", 10).put("y", 40).put("width", 300).put("height", 170)
                .apply(extra),
        )
    }

    private fun until(timeoutMs: Long = 15_000L, stepMs: Long = 20L, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            // runCatching guards labels(): reading semantics can throw before the host has a
            // composition, and the failure message must still be built.
            check(System.currentTimeMillis() < end) { "timed out: $events ${runCatching { labels() }.getOrNull()}" }
            // Each round moves the looper clock by stepMs and sleeps 5 ms of real time, because
            // the player's network and decoding work runs off the main thread.
            idle(stepMs)
            Thread.sleep(5L)
        }
    }

    /** Runs the looper; the player's Compose root is not drawn here, so its layout pass is run too. */
    private fun idle(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // The safe call skips the layout pass while no Compose root is found under the host yet.
        composeRoot(player.host)?.measureAndLayoutForTest()
    }

    private fun playing() = until { player.player?.isPlaying == true }

    private fun nodes(): List<SemanticsNode> = semanticsNodes(player.host)

    private fun labels() = nodes().map { it.label() }

    /**
     * A substring match, so a label that only contains the text also counts.
     */
    private fun shows(label: String) = nodes().any { label in it.label() }

    private fun click(label: String) {
        // Waits until a node that both carries the label and has a click action exists. Nodes that
        // only show the text are ignored.
        until { nodes().any { label in it.label() && it.config.getOrNull(SemanticsActions.OnClick) != null } }
        val node = nodes().first { label in it.label() && it.config.getOrNull(SemanticsActions.OnClick) != null }
        // Invokes the semantics click action directly instead of dispatching touches. The 50 ms
        // idle then lets the resulting state recompose.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle(50L)
    }

    @Test
    fun embedPlaysAtTheFrameLayoutMovesItUpdateAndOverlayApplyAndCloseReleases() {
        embed()
        val density = activity.resources.displayMetrics.density
        val params = player.host.layoutParams as FrameLayout.LayoutParams
        // The JSON geometry is in dp and scaled by the display density, then truncated by toInt;
        // at density 2, a width of 300 becomes 600 px.
        assertEquals((300 * density).toInt(), params.width)
        assertEquals((40 * density).toInt(), params.topMargin)
        assertEquals("the player sits over the web view", container.childCount - 1, container.indexOfChild(player.host))
        playing()
        // single() proves the embed resolved exactly once, and did so for the embedded episode.
        assertEquals("ep-1", accessRequests().single().getString("episode_key"))
        until { shows("山河故人") }

        // layout only changes geometry: y 100 becomes a top margin of 100 times the density.
        player.layout(JSONObject().put("x", 0).put("y", 100).put("width", 320).put("height", 180))
        assertEquals((100 * density).toInt(), (player.host.layoutParams as FrameLayout.LayoutParams).topMargin)

        // A blank title is refused, and with it the whole update.
        player.update(JSONObject().put("selectionWorkId", 42).put("title", " ").put("episodeKey", "ep-9"))
        player.update(JSONObject().put("selectionWorkId", 42).put("poster", "x.png"))
        // Neither the refused update nor the poster-only update triggered a second resolution.
        assertEquals(1, accessRequests().size)
        player.update(JSONObject().put("selectionWorkId", 42).put("title", "第2集").put("episodeKey", "ep-2").put("episodeIndex", 1))
        // An episode change resolves again. The wait needs both the second request and playback
        // restarting.
        until { accessRequests().size == 2 && player.player?.isPlaying == true }
        assertEquals("ep-2", accessRequests().last().getString("episode_key"))
        until { shows("第2集") }

        player.setObscured(true)
        // Obscured moves the host to index 0, below the placeholder web view; clearing it puts the
        // host back on top.
        assertEquals("page UI covers the player", 0, container.indexOfChild(player.host))
        player.setObscured(false)
        assertEquals(container.childCount - 1, container.indexOfChild(player.host))

        // The reference is kept because close clears player.player. STATE_IDLE on the kept
        // instance shows it was stopped or released.
        val released = player.player!!
        player.close()
        assertNull(player.player)
        assertNull(player.host.parent)
        assertEquals(androidx.media3.common.Player.STATE_IDLE, released.playbackState)
    }

    @Test
    fun fullscreenTurnsToLandscapeAndBackClosesSheetsThenFullscreenThenGoesToThePage() {
        embed()
        playing()
        // Fullscreen re-parents the host from the container to the window's decor view and
        // requests sensor landscape, as the next asserts show.
        click("全屏")
        assertTrue(player.isFullscreen())
        assertSame(activity.window.decorView, player.host.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertTrue(events.any { it.getString("action") == "fullscreen" && it.getBoolean("enabled") })
        // Opening the cast overlay leaves a sheet open, so the first back has something to
        // dismiss.
        player.openCastOverlay()
        // ShellActivity's back: the sheet first, then fullscreen, then the page.
        fun back(): EmbeddedPlayerBackDecision {
            // The decision comes from fullscreen state and open sheets. Each branch runs the same
            // controller call ShellActivity would run for it.
            val decision = PlayerChromePolicyKt.decideEmbeddedPlayerBack(player.isFullscreen(), player.chromeSheetsOpen())
            when (decision) {
                EmbeddedPlayerBackDecision.EXIT_FULLSCREEN -> player.exitFullscreenIfNeeded()
                EmbeddedPlayerBackDecision.DISMISS_CHROME -> player.dismissChromeSheets()
                EmbeddedPlayerBackDecision.DISPATCH_TO_WEB -> Unit
            }
            return decision
        }
        assertEquals(EmbeddedPlayerBackDecision.DISMISS_CHROME, back())
        assertEquals(EmbeddedPlayerBackDecision.EXIT_FULLSCREEN, back())
        assertFalse(player.isFullscreen())
        assertSame(container, player.host.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        // With fullscreen left and no sheet open, back falls through to the page.
        assertEquals(EmbeddedPlayerBackDecision.DISPATCH_TO_WEB, back())
    }

    @Test
    fun episodeAndLineChoosersPlayTheChosenItem() {
        embed {
            put("showEpisodes", true).put("showLines", true).put("lineLabel", "线路")
            // Both episode names are blank, yet the click below finds the second episode by a
            // label the chooser supplies itself.
            put("episodes", JSONArray().put(JSONObject().put("key", "ep-1").put("index", 0).put("name", ""))
                .put(JSONObject().put("key", "ep-2").put("index", 1).put("name", "")))
            put("lines", JSONArray().put(JSONObject().put("key", "a").put("name", "线路A").put("available", true))
                .put(JSONObject().put("key", "b").put("name", "线路B").put("available", true)))
        }
        playing()
        click("选集")
        click("第2集")
        // The episode choice is reported to the page before the new resolution finishes.
        assertEquals("ep-2", events.last { it.getString("action") == "episode" }.getString("episodeKey"))
        until { accessRequests().size == 2 && player.player?.isPlaying == true }
        assertEquals(1, accessRequests().last().getInt("episode_index"))
        click("线路")
        click("线路B")
        // The line choice is the most recent report, carrying the chosen key.
        assertEquals("b", events.last().getString("lineKey"))
        until { accessRequests().size == 3 && player.player?.isPlaying == true }
        // The chosen line reaches the API as the preferred line of the third resolution.
        assertEquals("b", accessRequests().last().getString("preferred_line_key"))
    }

    @Test
    fun autoNextCountsDownAtTheEndAndSendsNext() {
        // Starting 8 s into the 10 s movie.mp4 leaves about 2 s, so the end, the 1 s countdown and
        // the next report all fall within the wait.
        embed { put("startSeconds", 8).put("hasNext", true).put("autoNextSeconds", 1) }
        playing()
        until { events.any { it.getString("action") == "next" } }
    }

    @Test
    fun skipIntroJumpsPastTheIntroAndSkipOutroFinishesALongVideo() {
        embed { put("startSeconds", 1) }
        playing()
        // The intro runs to 5 s and the outro covers the last 90 s. Playback starts at 1 s, so
        // only a skip can bring the position to 5 s within the short wait.
        player.applySkipIntroOutro(true, 5, 90)
        // The looper's clock moves too little in this wait for playback alone to pass 5 s.
        until(timeoutMs = 3_000L, stepMs = 1L) { player.player!!.currentPosition >= 5_000L }

        serveMedia("/long.mp4")
        // 11 minutes; 100 s before the end the outro window of 90 s is not reached yet.
        player.update(JSONObject().put("selectionWorkId", 42).put("episodeKey", "ep-2").put("episodeIndex", 1))
        until { accessRequests().size == 2 && player.player?.isPlaying == true }
        // 11 × 60 000 − 80 000 = 580 000 ms, which is inside the last 90 s. The wait then expects
        // a jump to at least 659 000 ms, one second from the end.
        player.player!!.seekTo(11 * 60_000L - 80_000L)
        until(timeoutMs = 3_000L, stepMs = 1L) { player.player!!.currentPosition >= 11 * 60_000L - 1_000L }
    }

    @Test
    fun sleepTimerPausesAndTellsThePage() {
        embed()
        playing()
        player.player!!.pause()
        player.player!!.play()
        // A value of 1 is followed by 61 s of looper time, which the test expects to be enough to
        // pause playback and report sleepTimerElapsed.
        player.setSleepTimer(1)
        idle(61_000L)
        assertFalse(player.player!!.playWhenReady)
        assertEquals("sleepTimerElapsed", events.last().getString("action"))
    }

}
