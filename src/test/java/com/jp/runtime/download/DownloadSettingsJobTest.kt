package com.jp.runtime.download

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import com.jp.runtime.shell.DownloadAdminBridge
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
class DownloadSettingsJobTest {
    private val media = MediaServer.start()

    @After
    fun stop() = media.close()

    @Test
    fun settingsPersistAndApply() {
        val app = DownloadTestHost.bind()
        val initial = DownloadAdminBridge.INSTANCE.settings(app)!!
        assertFalse(initial.getBoolean("wifi_only"))
        assertEquals(3, initial.getInt("max_parallel"))

        // Wi-Fi only on mobile data: a new download waits for an unmetered network.
        DownloadTestHost.useNetwork(ConnectivityManager.TYPE_MOBILE)
        val updated = DownloadAdminBridge.INSTANCE.updateSettings(app, true, 5)!!
        assertTrue(updated.getBoolean("wifi_only"))
        assertEquals(3, updated.getInt("max_parallel"))
        val prefs = app.getSharedPreferences("jp_download_admin", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("wifi_only", false))
        assertEquals(3, prefs.getInt("max_parallel", 0))
        DownloadTestHost.add("work:5:e1", media.url("/movie.mp4"))
        DownloadTestHost.waitUntil { DownloadTestHost.command("query").getInt("not_met_requirements") == 2 }
        DownloadTestHost.runFor(500)
        assertEquals("queued", DownloadTestHost.state("work:5:e1"))
        assertEquals(0, DownloadTestHost.item("work:5:e1")!!.getLong("bytes_downloaded"))

        val any = DownloadAdminBridge.INSTANCE.updateSettings(app, false, 1)!!
        assertEquals(1, any.getInt("max_parallel"))
        assertEquals(1, JpDownloadRuntime.components(app).manager.maxParallelDownloads)
        DownloadTestHost.waitUntil { DownloadTestHost.state("work:5:e1") == "completed" }
        assertFalse(DownloadAdminBridge.INSTANCE.settings(app)!!.getBoolean("wifi_only"))
    }
}
