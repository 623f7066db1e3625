/*
 * Checks that two downloads added from the page, a progressive file and an HLS playlist, both
 * complete when the parallel limit is one, with snapshots reaching the page. The first command is
 * acknowledged, every progress snapshot shows a single transfer, and at some point one item
 * downloads while the other is queued.
 */
package com.jp.runtime.download

import android.net.ConnectivityManager
import com.jp.runtime.shell.ShellPage
import com.jp.stubs.MediaServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadAddJobTest {
    private val media = MediaServer.start()
    private val page = ShellPage()

    @After
    fun stop() {
        page.close()
        media.close()
    }

    @Test
    fun addOfTwoItemsFromThePageDownloadsBothOneAtATimeWithSnapshotsToThePage() {
        DownloadTestHost.useNetwork(ConnectivityManager.TYPE_WIFI)
        page.start()
        // The limit is set to one before adding, so the second add has to wait.
        page.send("downloads.settings", JSONObject().put("action", "update").put("maxParallel", 1))
        fun add(requestId: String, contentId: String, url: String) = page.send(
            "downloads.command",
            JSONObject().put("action", "add").put("requestId", requestId).put("contentId", contentId).put("url", url).put("title", "标题 $contentId"),
        )
        add("r1", "work:1:e1", media.url("/movie.mp4?rate=100000&a"))
        add("r2", "work:1:e2", media.url("/hls/aes/index.m3u8?rate=100000"))
        // The snapshot tied to request r1 reports the command as accepted.
        assertEquals("command_accepted", page.event("downloadSnapshot") { it.optString("request_id") == "r1" }.getString("event"))

        // Finds one content id's state among a snapshot's items, or null when the item is absent.
        fun state(contentId: String, snapshot: JSONObject) = snapshot.getJSONArray("items").let { items ->
            (0 until items.length()).map(items::getJSONObject).firstOrNull { it.getString("content_id") == contentId }?.getString("state")
        }
        page.event("downloadSnapshot") { state("work:1:e1", it) == "completed" }
        page.event("downloadSnapshot") { state("work:1:e2", it) == "completed" }
        val progress = page.events("downloadSnapshot").filter { it.getString("event") == "progress" }
        assertTrue(progress.isNotEmpty())
        // Every progress snapshot counts exactly one transfer, so the limit held throughout.
        assertTrue(progress.all { it.getInt("transferring_count") == 1 })
        // While one downloaded, the other waited its turn (which of the two starts first is the stack's choice).
        assertTrue(page.events("downloadSnapshot").any { setOf(state("work:1:e1", it), state("work:1:e2", it)) == setOf("downloading", "queued") })
    }
}
