package com.jp.runtime.shell

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.widget.ListView
import androidx.mediarouter.media.MediaItemStatus
import androidx.mediarouter.media.MediaRouter
import com.jp.stubs.StandInTvRouteProvider
import com.jp.stubs.MediaServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The page's cast.open and cast.command, taken the way ShellActivity takes them (handleCastOpen,
 * handleCastCommand, handleCastingState), against the stand-in TV route.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CastingGatewayTest {
    private lateinit var media: MediaServer
    private lateinit var tv: StandInTvRouteProvider
    private lateinit var page: CastPage

    @Before
    fun setUp() {
        media = MediaServer.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        tv = StandInTvRouteProvider(activity.applicationContext)
        MediaRouter.getInstance(activity).addProvider(tv)
        page = CastPage(activity)
    }

    @After
    fun tearDown() {
        page.gateway.close()
        MediaRouter.getInstance(page.activity).removeProvider(tv)
        MediaRouter.resetGlobalRouter()
        media.close()
    }

    @Test
    fun castOpenPlaysOnTheChosenTvAndTheCommandsActOnIt() {
        val url = media.url("/movie.mp4")
        page.open(JSONObject().put("url", url).put("mimeType", "video/mp4").put("title", "影片").put("systemChooser", true))
        idle()
        val chooser = ShadowDialog.getLatestDialog() ?: error(page.events.toString())
        assertTrue(page.events.toString(), chooser.isShowing)
        val list = chooser.findViewById<ListView>(androidx.mediarouter.R.id.mr_chooser_list)!!
        val listed = (0 until list.adapter.count).map { (list.adapter.getItem(it) as MediaRouter.RouteInfo).name }
        assertEquals(listOf(StandInTvRouteProvider.ROUTE_NAME), listed)
        val route = page.last().getJSONArray("routes").getJSONObject(0)
        assertEquals(StandInTvRouteProvider.ROUTE_NAME, route.getString("name"))

        page.command(JSONObject().put("action", "selectRoute").put("routeId", route.getString("id")))
        idle()
        val requested = page.events.indexOfFirst { it.optString("code") == "play_requested" }
        assertTrue(requested >= 0)
        awaitState("playing")
        assertTrue(page.events.indexOfFirst { it.getString("state") == "playing" } > requested)
        assertEquals(url, tv.itemUri().toString())
        assertEquals(MediaItemStatus.PLAYBACK_STATE_PLAYING, tv.itemStatus().playbackState)
        assertTrue(page.last().getBoolean("route_selected"))

        page.command(JSONObject().put("action", "pause"))
        awaitState("paused")
        assertEquals(MediaItemStatus.PLAYBACK_STATE_PAUSED, tv.itemStatus().playbackState)
        page.command(JSONObject().put("action", "seek").put("positionMs", 60_000L))
        idle()
        assertEquals(60_000L, tv.itemStatus().contentPosition)
        page.command(JSONObject().put("action", "resume"))
        awaitState("playing")
        assertEquals(MediaItemStatus.PLAYBACK_STATE_PLAYING, tv.itemStatus().playbackState)

        page.command(JSONObject().put("action", "disconnect"))
        awaitState("disconnected")
        assertNull(tv.sessionId())
        assertFalse(page.last().getBoolean("route_selected"))
    }

    @Test
    fun aNonHttpUrlAndAnUnknownRouteAreRefused() {
        page.command(JSONObject().put("action", "selectRoute").put("routeId", "no-such-tv"))
        assertEquals("route_not_found", page.last().getJSONObject("error").getString("code"))

        page.open(JSONObject().put("url", "file:///sdcard/film.mp4"))
        idle()
        val routeId = page.last().getJSONArray("routes").getJSONObject(0).getString("id")
        page.command(JSONObject().put("action", "selectRoute").put("routeId", routeId))
        idle()
        val refused = page.events.last { it.optString("code") == "invalid_media_uri" }
        assertFalse(refused.getBoolean("accepted"))
        assertNull(tv.itemUri())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun awaitState(state: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (page.last().getString("state") != state) {
            assertTrue("castingState never reached $state: ${page.last()} tv=${tv.itemStatus()}", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
            idle()
        }
    }

    data class PendingCast(
        val url: String,
        val mimeType: String?,
        val title: String?,
        val subtitle: String?,
        val artworkUrl: String?,
        val startPositionMs: Long,
    )

    /** The page side of ShellActivity's cast path: what it does with cast.open and cast.command. */
    internal class CastPage(val activity: Activity) {
        /** The castingState events the page receives. */
        val events = ArrayList<JSONObject>()
        private var pendingCast: PendingCast? = null
        val gateway = CastingGateway(activity, ::handleCastingState)

        fun last(): JSONObject = events.last()

        fun open(params: JSONObject) {
            pendingCast = PendingCast(
                url = params.getString("url"),
                mimeType = params.optString("mimeType").ifBlank { null },
                title = params.optString("title").ifBlank { null },
                subtitle = params.optString("subtitle").ifBlank { null },
                artworkUrl = params.optString("artworkUrl").ifBlank { null },
                startPositionMs = params.optLong("startPositionMs", 0L),
            )
            val systemChooser = params.optBoolean("systemChooser", false)
            events += if (systemChooser) gateway.showChooser(activity) else gateway.prepareSheet()
        }

        fun command(command: JSONObject) {
            events += when (command.getString("action")) {
                "discover" -> gateway.startDiscovery()
                "stopDiscovery" -> gateway.stopDiscovery()
                "disconnect" -> {
                    pendingCast = null
                    gateway.disconnect()
                }
                "selectRoute" -> gateway.selectRoute(command.getString("routeId"))
                "pause" -> gateway.pause()
                "resume" -> gateway.resume()
                "seek" -> gateway.seek(command.getLong("positionMs"))
                "showChooser" -> gateway.showChooser(activity)
                "state" -> gateway.state()
                else -> return
            }
        }

        private fun handleCastingState(state: JSONObject) {
            events += state
            val pending = pendingCast ?: return
            if (state.optJSONObject("capabilities")?.optBoolean("remote_playback") == true &&
                state.optBoolean("route_selected")
            ) {
                pendingCast = null
                events += gateway.play(
                    pending.url,
                    pending.mimeType,
                    pending.title,
                    pending.subtitle,
                    pending.artworkUrl,
                    pending.startPositionMs,
                )
            }
        }
    }
}
