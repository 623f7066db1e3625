/*
 * Builds a real activity and an EmbeddedFilmPlayerController over it, and completes an HLS
 * download through DownloadTestHost. It then embeds the player with that download's content id so
 * it plays offline. Robolectric creates no surfaces, so embedPlayingOffline finds the single
 * TextureView the player adds and calls its listener by hand. Assertions read text from the
 * Compose semantics tree, and the media server's request count shows whether playback touched the
 * network. Teardown destroys the player before the activity, and idles the looper before the
 * server closes.
 */
package com.jp.runtime.download

import android.app.Application
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.jp.runtime.shell.ChromeEpisodeItem
import com.jp.runtime.shell.EmbeddedFilmPlayerController
import com.jp.runtime.shell.OfflinePlaybackBridge
import com.jp.runtime.shell.label
import com.jp.runtime.shell.semanticsNodes
import com.jp.stubs.MediaServer
import org.json.JSONObject
import org.junit.After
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
 * The embedded film player on a completed download of the item the page embeds, as ShellActivity
 * drives it (player.embed, then the download snapshots it receives).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EmbeddedPlayerOfflineJobTest {
    private val media = MediaServer.start()
    private val run = Robolectric.buildActivity(ComponentActivity::class.java).setup()
    /**
     * The callback handed to the controller ignores both of its arguments in these tests.
     */
    private val player = EmbeddedFilmPlayerController(run.get()) { _, _ -> }

    @After
    fun stop() {
        player.destroy()
        run.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        media.close()
    }

    /**
     * Recurses through ViewGroups until it meets a Compose root, lays it out for testing, then
     * collects the Text values of every semantics node; other leaf views contribute nothing.
     */
    private fun labels(view: View = player.host): List<String> = when (view) {
        is ViewRootForTest -> {
            view.measureAndLayoutForTest()
            view.semanticsOwner.getAllSemanticsNodes(true).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        }
        is ViewGroup -> (0 until view.childCount).flatMap { labels(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Pumps the looper in 10 ms steps, on top of waitUntil's own 100 ms ones, with a 15 s limit,
     * so Compose and player callbacks advance between checks.
     */
    private fun until(condition: () -> Boolean) = DownloadTestHost.waitUntil(15_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        condition()
    }

    /** Adds the download through the page's command and waits until it completes. */
    private fun download(id: String) {
        // bind comes first so that the add command reaches a wired download stack.
        DownloadTestHost.bind()
        DownloadTestHost.add(id, media.url("/hls/plain/index.m3u8"))
        DownloadTestHost.waitUntil { DownloadTestHost.state(id) == "completed" }
    }

    /** Embeds the player at 300x170 and waits until it plays offline. */
    private fun embedPlayingOffline(params: JSONObject) {
        val container = FrameLayout(run.get()).also(run.get()::setContentView)
        player.attachTo(container)
        // Width and height are put on the caller's params, matching the 300x170 size passed to the
        // surface callback below.
        player.embed(params.put("width", 300).put("height", 170))
        // Robolectric draws nothing, so the offline surface is handed over as the system would.
        val offline = (0 until player.host.childCount).map(player.host::getChildAt).filterIsInstance<TextureView>().single()
        offline.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 300, 170)
        until { OfflinePlaybackBridge.INSTANCE.isPlaying() }
    }

    @Test
    fun aCompletedDownloadOfThePlayingItemPlaysOfflineAndShowsItsState() {
        val id = "work:42:ep-1"
        download(id)
        // The request count is taken after the download completes, so any later request would have
        // come from playback.
        val requests = media.requestCount()
        embedPlayingOffline(JSONObject().put("workId", 42).put("episodeKey", "ep-1").put("title", "山河故人").put("downloadContentId", id))
        assertTrue(player.offlineMode)
        // Feeds the latest broadcast snapshot naming this id, as the shell would, so the player
        // can show the download's state label.
        player.onDownloadSnapshot(DownloadTestHost.snapshots.last { it.toString().contains(id) })
        until { "已下载" in labels() }
        // Everything came from the download, nothing from the network or the API.
        assertTrue(media.requestCount() == requests)
        player.close()
        assertFalse(OfflinePlaybackBridge.INSTANCE.isPlaying())
    }

    @Test
    fun theButtonShowsAPauseAndAnotherEpisodeIsNotPlayedFromTheTrackedDownload() {
        val id = "work:43:ep-1"
        download(id)
        // Only a tracking id is given here instead of downloadContentId, and the player still
        // reaches offline playback.
        embedPlayingOffline(JSONObject().put("workId", 43).put("episodeKey", "ep-1").put("downloadTrackingContentId", id))
        until { semanticsNodes(player.host).any { it.label() == "暂停" } }
        // Invokes the labelled button's semantics OnClick action directly; afterwards the label
        // changes and the offline player stops.
        semanticsNodes(player.host).first { it.label() == "暂停" }.config[SemanticsActions.OnClick].action!!.invoke()
        until { semanticsNodes(player.host).any { it.label() == "播放" } }
        assertFalse(OfflinePlaybackBridge.INSTANCE.isPlaying())

        // Selecting ep-2 leaves offline mode, since the tracked download was made for ep-1.
        player.selectEpisode(ChromeEpisodeItem("ep-2", 2, "第2集"))
        assertFalse(player.offlineMode)
    }
}
