/*
 * Checks that starting a download starts both JpDownloadService and JpDataSyncKeepAliveService.
 * ensureKeepAlive must answer ok mid-download without the keep-alive being stopped, and the
 * keep-alive service must be stopped once the download completes. Robolectric queues service start
 * and stop intents on the shadow application, and drain moves them into two lists that keep
 * growing across polls.
 */
package com.jp.runtime.download

import android.app.Application
import android.content.Intent
import com.jp.bootstrap.JpDataSyncKeepAliveService
import com.jp.bootstrap.JpDownloadService
import com.jp.runtime.shell.DownloadAdminBridge
import com.jp.stubs.MediaServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KeepAliveJobTest {
    private val media = MediaServer.start()

    @After
    fun stop() = media.close()

    @Test
    fun theKeepAliveHoldsWhileDownloading() {
        val app = DownloadTestHost.bind()
        val started = mutableListOf<Intent>()
        val stopped = mutableListOf<Intent>()
        fun drain() {
            // generateSequence stops at the first null, so each call takes every pending intent
            // and leaves the shadow queue empty.
            generateSequence { shadowOf(app).nextStartedService }.forEach { started += it }
            generateSequence { shadowOf(app).nextStoppedService }.forEach { stopped += it }
        }
        fun List<Intent>.names() = map { it.component?.className }

        DownloadTestHost.add("work:8:e1", media.url("/movie.mp4?rate=30000"))
        // drain runs inside the polled condition, because intents reach started and stopped only
        // when it runs.
        DownloadTestHost.waitUntil { drain(); JpDataSyncKeepAliveService::class.java.name in started.names() }
        assertTrue(JpDownloadService::class.java.name in started.names())
        assertTrue(DownloadAdminBridge.INSTANCE.ensureKeepAlive(app)!!.getBoolean("ok"))
        assertTrue(JpDataSyncKeepAliveService::class.java.name !in stopped.names())

        DownloadTestHost.waitUntil { DownloadTestHost.state("work:8:e1") == "completed" }
        DownloadTestHost.waitUntil { drain(); JpDataSyncKeepAliveService::class.java.name in stopped.names() }
    }
}
