/*
 * Exercises the downloads.settings page message end to end through a started ShellPage. It checks
 * the defaults and that an update persists wifi_only to the jp_download_admin preferences. A
 * requested maxParallel of 5 leaves the value at 3, while 1 is applied to the download manager. A
 * download added on metered mobile data stays queued with no bytes until Wi-Fi only is switched
 * off again.
 */
package com.jp.runtime.download

import android.content.Context
import android.net.ConnectivityManager
import com.jp.runtime.shell.ShellPage
import com.jp.stubs.MediaServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadSettingsJobTest {
    private val media = MediaServer.start()
    private val page = ShellPage()

    @After
    fun stop() {
        page.close()
        media.close()
    }

    @Test
    fun settingsFromThePagePersistAndApply() {
        // Wi-Fi only on mobile data: a new download waits for an unmetered network.
        DownloadTestHost.useNetwork(ConnectivityManager.TYPE_MOBILE)
        val app = page.start().application
        // Streams one segment through the player cache before any settings call, so cache_bytes
        // has a known value to compare against.
        val streamed = DownloadTestHost.stream(media.url("/hls/plain/seg0.ts"))
        fun settings(params: JSONObject): JSONObject {
            // Counting the earlier events gives page.event an index to wait past, so an older
            // downloadAdminState reply is not taken for this one.
            val seen = page.events("downloadAdminState").size
            page.send("downloads.settings", params)
            return page.event("downloadAdminState", seen).also { assertTrue(it.getBoolean("ok")) }
        }
        val initial = settings(JSONObject().put("action", "get"))
        assertFalse(initial.getBoolean("wifi_only"))
        assertEquals(3, initial.getInt("max_parallel"))
        // The page's cache size counts what the players streamed.
        assertEquals(streamed, initial.getLong("cache_bytes"))

        val updated = settings(JSONObject().put("action", "update").put("wifiOnly", true).put("maxParallel", 5))
        assertTrue(updated.getBoolean("wifi_only"))
        // maxParallel 5 is not taken: both the reply and the stored preference stay at 3, whereas
        // the later update to 1 is applied.
        assertEquals(3, updated.getInt("max_parallel"))
        val prefs = app.getSharedPreferences("jp_download_admin", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("wifi_only", false))
        assertEquals(3, prefs.getInt("max_parallel", 0))
        page.send("downloads.command", JSONObject().put("action", "add").put("contentId", "work:5:e1").put("url", media.url("/movie.mp4")).put("title", "片"))
        // not_met_requirements reaching 2 shows the manager is holding the download; the extra
        // half second confirms it does not start anyway.
        DownloadTestHost.waitUntil { DownloadTestHost.command("query").getInt("not_met_requirements") == 2 }
        DownloadTestHost.runFor(500)
        assertEquals("queued", DownloadTestHost.state("work:5:e1"))
        assertEquals(0, DownloadTestHost.item("work:5:e1")!!.getLong("bytes_downloaded"))

        // Turning Wi-Fi only off, while still on mobile data, is what lets the queued download run
        // to completion.
        assertEquals(1, settings(JSONObject().put("action", "update").put("wifiOnly", false).put("maxParallel", 1)).getInt("max_parallel"))
        assertEquals(1, JpDownloadRuntime.components(app).manager.maxParallelDownloads)
        DownloadTestHost.waitUntil { DownloadTestHost.state("work:5:e1") == "completed" }
        assertFalse(settings(JSONObject().put("action", "get")).getBoolean("wifi_only"))
    }
}
