/*
 * Downloads an AES-encrypted HLS stream, then plays it through OfflinePlaybackBridge onto a
 * Surface over a detached SurfaceTexture, exercising pause, seek and speed. Releasing stores the
 * position, and a second play resumes from it. The server's request count, taken before playback,
 * must be unchanged at the end.
 */
package com.jp.runtime.download

import android.app.Application
import android.graphics.SurfaceTexture
import android.view.Surface
import com.jp.runtime.shell.OfflinePlaybackBridge
import com.jp.stubs.MediaServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflinePlaybackJobTest {
    private val media = MediaServer.start()

    @After
    fun stop() = media.close()

    @Test
    fun aCompletedDownloadPlaysOfflineWithPauseSeekAndSpeedAndResumesAtTheSavedPosition() {
        val app = DownloadTestHost.bind()
        val id = "work:7:e1"
        DownloadTestHost.add(id, media.url("/hls/aes/index.m3u8"))
        DownloadTestHost.waitUntil { DownloadTestHost.state(id) == "completed" }
        val requests = media.requestCount()
        val player = OfflinePlaybackBridge.INSTANCE
        val surface = Surface(SurfaceTexture(false))

        assertTrue(player.isCompleted(app, id))
        assertTrue(player.play(app, surface, id, 0L))
        // Playback counts as started only once a duration of at least 9 s is reported together
        // with isPlaying.
        DownloadTestHost.waitUntil { player.durationMs() >= 9_000 && player.isPlaying() }
        player.pause()
        DownloadTestHost.waitUntil { !player.isPlaying() }
        player.seekTo(4_000)
        DownloadTestHost.waitUntil { player.positionMs() == 4_000L }
        player.setPlaybackSpeed(1.5f)
        DownloadTestHost.waitUntil { player.playbackSpeed() == 1.5f }
        // Asking for 8x yields 3x, so the requested speed is held down to 3 in this case.
        player.setPlaybackSpeed(8f)
        DownloadTestHost.waitUntil { player.playbackSpeed() == 3f }
        // After release, readResumeMs returns the 4000 ms that was seeked to while paused.
        player.release()

        val saved = JpOfflinePlaybackProgress.INSTANCE.readResumeMs(app, id)
        assertEquals(4_000L, saved)
        assertTrue(player.play(app, surface, id, saved))
        DownloadTestHost.waitUntil { player.durationMs() > 0 }
        // It plays on from there.
        assertTrue(player.positionMs() in 4_000L..4_500L)
        player.release()
        // Everything came from the download cache.
        assertEquals(requests, media.requestCount())
    }
}
