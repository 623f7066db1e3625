package com.jp.runtime.download

import android.app.Application
import com.jp.runtime.shell.DownloadAdminBridge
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
class DownloadAddJobTest {
    private val media = MediaServer.start()

    @After
    fun stop() = media.close()

    @Test
    fun addOfTwoItemsDownloadsBothOneAtATimeAndBroadcastsProgress() {
        val app = DownloadTestHost.bind()
        DownloadAdminBridge.INSTANCE.updateSettings(app, null, 1)

        val accepted = DownloadTestHost.add("work:1:e1", media.url("/movie.mp4?rate=100000&a"))
        DownloadTestHost.add("work:1:e2", media.url("/hls/aes/index.m3u8?rate=100000"))
        assertEquals("command_accepted", accepted.getString("event"))

        DownloadTestHost.waitUntil { DownloadTestHost.broadcastStates("completed") == setOf("work:1:e1", "work:1:e2") }
        assertEquals("completed", DownloadTestHost.state("work:1:e1"))
        assertEquals("completed", DownloadTestHost.state("work:1:e2"))
        val progress = DownloadTestHost.snapshots.filter { it.getString("event") == "progress" }
        assertTrue(progress.isNotEmpty())
        assertTrue(progress.all { it.getInt("transferring_count") == 1 })
        // While the first one downloaded, the second one waited its turn.
        assertTrue(progress.any { it.getJSONArray("items").getJSONObject(0).getString("content_id") == "work:1:e1" })
        assertTrue("work:1:e2" in DownloadTestHost.broadcastStates("queued"))
    }
}
