/*
 * Tests EmbeddedShortPlayerController on a list of URLs that all name the same movie.mp4. They
 * differ only in the n query, so media.requested shows which items were fetched. JUnit builds a
 * new instance for each test, so the fields give each test its own media server, activity,
 * container and player without a @Before. Every state report the controller sends lands in events.
 * runUntil pumps the main looper until a condition on those reports or on the server's request log
 * holds. The player is destroyed before the media server closes.
 */
package com.jp.runtime.shell

import android.app.Application
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import com.jp.stubs.MediaServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The short player's rules (preload, pause, gestures, end and error), on the media server's 10 s
 * clip (ShellPageCommandsTest drives it from the page's shorts.* commands). Its audio has no
 * decoder here, so playback runs on the test's clock, and a preload stops once the clip is
 * parsed: only the first item in preload order gets fetched.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EmbeddedShortPlayerControllerTest {
    /**
     * These initialisers run once per test, because each test method gets a new class instance.
     */
    private val media = MediaServer.start()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val container = FrameLayout(activity).also(activity::setContentView)
    private val events = mutableListOf<JSONObject>()
    private val player = EmbeddedShortPlayerController(activity) { type, detail ->
        assertEquals("shortPlayerState", type)
        events += detail
    }
    /**
     * Four URLs for one file. Only the n query tells the items apart in the server's log.
     */
    private val urls = (0..3).map { media.url("/movie.mp4?n=$it") }

    @After
    fun close() {
        player.destroy()
        media.close()
    }

    /**
     * Builds the page's items array from indices into urls, so items(0, 1) lists the first two
     * URLs in that order.
     */
    private fun items(vararg index: Int) = JSONArray().apply { index.forEach { put(JSONObject().put("url", urls[it])) } }

    private fun runUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            // The message names the last state and the fetched paths, which show how far
            // preparation got.
            check(System.currentTimeMillis() < end) { "timed out; last state ${events.lastOrNull()} ${media.requested}" }
            // Looper time moves 10 ms per round while real time moves 5 ms, so playback clock and
            // network both advance.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    private fun last() = events.last()

    @Test
    fun preparingPreloadsTheNeighbourAndPauseStopsPlayback() {
        player.attachTo(container)
        player.prepare(JSONObject().put("items", items(0, 1, 2, 3)).put("index", 1))
        runUntil { last().optBoolean("playing") }
        // Playing index 1 is followed by a fetch of item 0, the first item in preload order.
        runUntil { media.requested.any { it.endsWith("?n=0") } }

        // Hiding pauses playback and makes the host INVISIBLE; showing it again resumes.
        player.setVisible(false)
        runUntil { !last().optBoolean("playing") }
        assertEquals(View.INVISIBLE, player.host.visibility)
        player.setVisible(true)
        runUntil { last().optBoolean("playing") }
        player.onPause()
        runUntil { !last().optBoolean("playing") }
        // After onPause the controller reports that it does not need the background process kept.
        assertFalse(player.shouldHoldBackgroundProcess())
    }

    @Test
    fun warmedListSwipesToTheNextItemInFullscreenAndBackLeavesFullscreen() {
        player.attachTo(container)
        player.warm(JSONObject().put("items", items(0, 1, 2)))
        // warm alone fetches item 0, before any prepare.
        runUntil { media.requested.any { it.endsWith("?n=0") } }
        player.prepare(JSONObject().put("items", items(0, 1, 2)).put("index", 1))
        player.command(JSONObject().put("action", "fullscreen").put("enabled", true))
        // The height check waits for the fullscreen layout, since the swipe below is measured in
        // host heights.
        runUntil { player.host.height > 0 && last().optBoolean("playing") }
        assertTrue(last().getBoolean("fullscreen"))
        assertEquals("fullscreen covers the web view", container.childCount - 1, container.indexOfChild(player.host))

        val height = player.host.height.toFloat()
        val start = SystemClock.uptimeMillis()
        fun touch(action: Int, y: Float, at: Long) =
            player.host.dispatchTouchEvent(MotionEvent.obtain(start, start + at, action, 100f, y, 0))
        // An upward swipe from 80 % to 30 % of the height over 300 ms. The test expects it to
        // advance from index 1 to index 2.
        touch(MotionEvent.ACTION_DOWN, height * 0.8f, 0)
        touch(MotionEvent.ACTION_MOVE, height * 0.6f, 100)
        touch(MotionEvent.ACTION_MOVE, height * 0.3f, 200)
        touch(MotionEvent.ACTION_UP, height * 0.3f, 300)
        runUntil { last().getInt("index") == 2 && last().optBoolean("playing") }
        assertEquals(urls[2], last().getString("url"))

        // The first call leaves fullscreen and returns true. A second call has nothing to leave
        // and returns false.
        assertTrue(player.exitFullscreenIfNeeded())
        assertFalse(last().getBoolean("fullscreen"))
        assertFalse(player.exitFullscreenIfNeeded())
        assertEquals(0, container.indexOfChild(player.host))
    }

    @Test
    fun theEndAndAFailedItemAreReportedToThePage() {
        player.attachTo(container)
        player.prepare(JSONObject().put("items", items(0, 1)).put("index", 0))
        runUntil { last().optBoolean("playing") }
        // 11 s of looper time covers the whole 10 s clip.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        runUntil { events.any { it.optBoolean("ended") } }
        // The end is reported exactly once, for the item that was playing.
        assertEquals(1, events.count { it.optBoolean("ended") })
        assertEquals(0, events.first { it.optBoolean("ended") }.getInt("index"))

        // A path the media server does not serve. The resulting HTTP status error is reported by
        // its ExoPlayer error code name.
        player.prepare(JSONObject().put("items", JSONArray().put(JSONObject().put("url", media.url("/missing.mp4")))).put("index", 0))
        runUntil { events.any { it.optBoolean("error") } }
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", events.first { it.optBoolean("error") }.getString("errorCode"))
    }
}
