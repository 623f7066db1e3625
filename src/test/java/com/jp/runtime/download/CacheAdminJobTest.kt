/*
 * Checks the page's cache.admin command end to end. With one completed download, one paused
 * partial download and some streamed media, a plain clear removes the partial and streaming data,
 * keeps the completed file, reports cleared and remaining bytes and resends the download list. A
 * second clear with includeCompleted then removes the completed download too.
 */
package com.jp.runtime.download

import android.net.ConnectivityManager
import com.jp.runtime.shell.ShellPage
import com.jp.stubs.MediaServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CacheAdminJobTest {
    /**
     * A local media server and a shell page, both closed after each test.
     */
    private val media = MediaServer.start()
    private val page = ShellPage()

    @After
    fun stop() {
        page.close()
        media.close()
    }

    @Test
    fun cacheAdminFromThePageClearsBothCachesAndReportsClearedAndRemainingBytes() {
        DownloadTestHost.useNetwork(ConnectivityManager.TYPE_WIFI)
        val app = page.start().application
        fun command(action: String, contentId: String, url: String? = null) = page.send(
            "downloads.command",
            JSONObject().put("action", action).put("contentId", contentId).put("url", url).put("title", "片"),
        )
        command("add", "work:6:done", media.url("/movie.mp4?done"))
        DownloadTestHost.waitUntil { DownloadTestHost.state("work:6:done") == "completed" }
        command("add", "work:6:part", media.url("/movie.mp4?rate=20000&part"))
        DownloadTestHost.waitUntil { (DownloadTestHost.item("work:6:part")?.getLong("bytes_downloaded") ?: 0) > 0 }
        command("pause", "work:6:part")
        DownloadTestHost.waitUntil { DownloadTestHost.state("work:6:part") == "paused" }
        DownloadTestHost.runFor(500)
        // The byte count streamed through the streaming cache, counted below into the cleared
        // total.
        val streamed = DownloadTestHost.stream(media.url("/hls/plain/seg0.ts"))

        val movie = media.size("/movie.mp4").toLong()
        val before = JpDownloadRuntime.components(app).cache.cacheSpace
        // The download cache holds more than the completed movie, because the partial download
        // adds to it.
        assertTrue(before > movie)
        // Completed downloads stay unless everything is reset; the streaming cache goes either way.
        page.send("cache.admin")
        val kept = page.event("cacheAdminResult")
        assertTrue(kept.getBoolean("ok"))
        // What remains is exactly the completed movie.
        assertEquals(movie, kept.getLong("cache_bytes"))
        // The cleared bytes are the download cache's space minus the kept movie plus the streamed
        // bytes; for example, 1000 cached, a 600-byte movie and 50 streamed give 450.
        assertEquals(before - movie + streamed, kept.getLong("cleared_bytes"))
        assertEquals("completed", DownloadTestHost.state("work:6:done"))
        assertNull(DownloadTestHost.item("work:6:part"))
        // The page gets the list again.
        assertEquals(1, page.event("downloadSnapshot") { it.optString("request_id").startsWith("cache-clear-") }.getInt("total"))

        page.send("cache.admin", JSONObject().put("includeCompleted", true))
        // Reads the cacheAdminResult event at index 1, after the one already read above.
        val reset = page.event("cacheAdminResult", 1)
        // With completed downloads included, only the movie was left to clear, and nothing
        // remains.
        assertEquals(movie, reset.getLong("cleared_bytes"))
        assertEquals(0L, reset.getLong("cache_bytes"))
        assertNull(DownloadTestHost.item("work:6:done"))
    }
}
