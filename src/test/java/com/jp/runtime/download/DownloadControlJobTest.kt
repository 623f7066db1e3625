/*
 * Drives one download through pause, resume and remove by content id, then pauses and resumes the
 * whole queue. Every check goes through the snapshot query that DownloadTestHost reads. Commands
 * take effect asynchronously on the download stack, so each step polls for the reported state
 * before the next command is sent.
 */
package com.jp.runtime.download

import android.app.Application
import com.jp.stubs.MediaServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DownloadControlJobTest {
    private val media = MediaServer.start()

    @After
    fun stop() = media.close()

    @Test
    fun pauseResumeAndRemoveDoWhatTheySay() {
        DownloadTestHost.bind()
        DownloadTestHost.add("work:2:e1", media.url("/movie.mp4?rate=20000&one"))
        // Waits for some bytes first, so the pause below interrupts a transfer that has really
        // started.
        DownloadTestHost.waitUntil { (DownloadTestHost.item("work:2:e1")?.getLong("bytes_downloaded") ?: 0) > 0 }

        DownloadTestHost.command("pause", "contentId" to "work:2:e1")
        DownloadTestHost.waitUntil { DownloadTestHost.state("work:2:e1") == "paused" }
        // Settles half a second after the paused state is reported, then requires the byte count
        // to stay fixed over a further second; a pause that only changed the reported state would
        // fail here.
        DownloadTestHost.runFor(500)
        val pausedBytes = DownloadTestHost.item("work:2:e1")!!.getLong("bytes_downloaded")
        DownloadTestHost.runFor(1_000)
        assertEquals(pausedBytes, DownloadTestHost.item("work:2:e1")!!.getLong("bytes_downloaded"))

        DownloadTestHost.command("resume", "contentId" to "work:2:e1")
        DownloadTestHost.waitUntil { DownloadTestHost.state("work:2:e1") == "completed" }

        // Without a content id, pause and resume act on the whole queue.
        DownloadTestHost.add("work:2:e2", media.url("/movie.mp4?rate=20000&two"))
        // A queue-wide pause replies with downloads_paused true, and the second item then sits in
        // queued with stop_reason 2 instead of progressing.
        val paused = DownloadTestHost.command("pause")
        assertTrue(paused.getBoolean("downloads_paused"))
        DownloadTestHost.waitUntil { DownloadTestHost.state("work:2:e2") == "queued" && DownloadTestHost.item("work:2:e2")!!.getInt("stop_reason") == 2 }
        assertFalse(DownloadTestHost.command("resume").getBoolean("downloads_paused"))
        DownloadTestHost.waitUntil { DownloadTestHost.state("work:2:e2") == "completed" }

        // Removal is awaited through a download_removed snapshot broadcast; afterwards only
        // work:2:e2 is left, so the total is 1 and the item lookup gives null.
        DownloadTestHost.command("remove", "contentId" to "work:2:e1")
        DownloadTestHost.waitUntil { DownloadTestHost.snapshots.any { it.getString("event") == "download_removed" } }
        assertEquals(1, DownloadTestHost.command("query").getInt("total"))
        assertNull(DownloadTestHost.item("work:2:e1"))
    }
}
