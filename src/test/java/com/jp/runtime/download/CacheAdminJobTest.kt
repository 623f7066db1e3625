package com.jp.runtime.download

import android.app.Application
import android.net.Uri
import androidx.media3.datasource.DataSpec
import com.jp.runtime.shell.DownloadAdminBridge
import com.jp.runtime.shell.StreamingMediaRuntime
import com.jp.stubs.MediaServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CacheAdminJobTest {
    private val media = MediaServer.start()

    @After
    fun stop() = media.close()

    @Test
    fun cacheAdminClearsTheCachesAndReportsClearedAndRemainingBytes() {
        val app = DownloadTestHost.bind()
        DownloadTestHost.add("work:6:done", media.url("/movie.mp4?done"))
        DownloadTestHost.waitUntil { DownloadTestHost.state("work:6:done") == "completed" }
        DownloadTestHost.add("work:6:part", media.url("/movie.mp4?rate=20000&part"))
        DownloadTestHost.waitUntil { (DownloadTestHost.item("work:6:part")?.getLong("bytes_downloaded") ?: 0) > 0 }
        DownloadTestHost.command("pause", "contentId" to "work:6:part")
        DownloadTestHost.waitUntil { DownloadTestHost.state("work:6:part") == "paused" }
        DownloadTestHost.runFor(500)
        // What the players streamed.
        StreamingMediaRuntime.prewarm(app)
        StreamingMediaRuntime.dataSourceFactory(app).createDataSource().run {
            open(DataSpec(Uri.parse(media.url("/hls/plain/seg0.ts"))))
            while (read(ByteArray(4096), 0, 4096) >= 0) Unit
            close()
        }

        val movie = media.size("/movie.mp4").toLong()
        val before = JpDownloadRuntime.components(app).cache.cacheSpace
        assertTrue(before > movie)
        // Completed downloads stay unless everything is reset.
        val kept = DownloadAdminBridge.INSTANCE.clearCache(app, false)!!
        assertEquals(movie, kept.getLong("cache_bytes"))
        assertEquals(before - movie, kept.getLong("cleared_bytes"))
        assertEquals("completed", DownloadTestHost.state("work:6:done"))
        assertNull(DownloadTestHost.item("work:6:part"))

        val streaming = StreamingMediaRuntime.clearCache(app)
        assertEquals(media.size("/hls/plain/seg0.ts").toLong(), streaming.clearedBytes)
        assertEquals(0L, streaming.remainingBytes)

        val reset = DownloadAdminBridge.INSTANCE.clearCache(app, true)!!
        assertEquals(movie, reset.getLong("cleared_bytes"))
        assertEquals(0L, reset.getLong("cache_bytes"))
        assertNull(DownloadTestHost.item("work:6:done"))
    }
}
