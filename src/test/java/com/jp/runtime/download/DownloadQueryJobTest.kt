/*
 * Checks paging of the query command over three completed downloads. With limit 2, offset 0
 * returns two items and truncated true, and offset 2 returns the last item and truncated false.
 * Together the two pages cover each id once. A contentId filter narrows the result to one item
 * whose byte count equals the served file size, and a limit of 201 is rejected with
 * query_limit_invalid.
 */
package com.jp.runtime.download

import android.app.Application
import com.jp.stubs.MediaServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadQueryJobTest {
    private val media = MediaServer.start()

    @After
    fun stop() = media.close()

    @Test
    fun queryPagesThroughTheDownloads() {
        DownloadTestHost.bind()
        for (n in 1..3) DownloadTestHost.add("work:3:e$n", media.url("/movie.mp4?n=$n"))
        DownloadTestHost.waitUntil { (1..3).all { DownloadTestHost.state("work:3:e$it") == "completed" } }

        val first = DownloadTestHost.command("query", "offset" to 0, "limit" to 2)
        assertEquals("query", first.getString("event"))
        assertEquals(3, first.getInt("total"))
        assertEquals(2, first.getJSONArray("items").length())
        assertTrue(first.getBoolean("truncated"))
        val second = DownloadTestHost.command("query", "offset" to 2, "limit" to 2)
        assertEquals(1, second.getJSONArray("items").length())
        assertFalse(second.getBoolean("truncated"))
        // Order across pages is not asserted, only that the ids gathered from both pages make up
        // the three added ids.
        val ids = (0 until 2).map { first.getJSONArray("items").getJSONObject(it).getString("content_id") } +
            second.getJSONArray("items").getJSONObject(0).getString("content_id")
        assertEquals(setOf("work:3:e1", "work:3:e2", "work:3:e3"), ids.toSet())

        val one = DownloadTestHost.command("query", "contentId" to "work:3:e2")
        assertEquals(1, one.getInt("total"))
        assertEquals(media.size("/movie.mp4").toLong(), one.getJSONArray("items").getJSONObject(0).getLong("bytes_downloaded"))
        assertEquals("query_limit_invalid", DownloadTestHost.command("query", "limit" to 201).getString("error"))
    }
}
