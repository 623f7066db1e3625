/*
 * Stand-in for the device and the page (not a test of the program): starts the program here under
 * Robolectric as Android would — JpApplication, then the launcher intent (or the jp:// link of the
 * system property jp.link) to MainActivity — with the stand-in servers of stubs/ on 127.0.0.1 at the
 * ports of the app's settings. It prints what the program shows (the activities it opens, the runtime
 * URL the shell loads, notifications, the events the page gets), then passes the page commands of the
 * file named by jp.page (one JSON line each, as the page would send them) through the real
 * web-message path and prints each answer. The README's "Start" section gives the command.
 */
package com.jp.stubs

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import com.jp.bootstrap.MainActivity
import com.jp.runtime.shell.ShellActivity
import com.jp.runtime.web.TrustedLocalWebRuntime
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class StartDriver {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun property(name: String): String? = System.getProperty(name)?.takeUnless { it.isBlank() || it.startsWith("\${") }

    private fun settingsPort(asset: String, key: String): Int =
        URI(JSONObject(File("src/main/assets/$asset").readText()).getString(key).split(' ', ',').first()).port

    private fun idle(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** The page's end of the bridge: it prints every answer and event it gets. */
    private class Page : JavaScriptReplyProxy() {
        override fun postMessage(message: String) = println("page <- $message")
        override fun postMessage(arrayBuffer: ByteArray) = postMessage(String(arrayBuffer))
    }

    @Test
    fun start() {
        val update = UpdateServer(settingsPort("jp-release-settings.json", "update_url"), UpdateServer.release(File("stubs/web-bundle"), "rel-2", 2))
        val api = ApiServer(settingsPort("jp-runtime-settings.json", "servers"), File("stubs/api-data"))
        System.setProperty("jp.media.port", "8474")
        val media = MediaServer.start()
        try {
            val link = property("jp.link")
            val launch = if (link == null) {
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(link))
            }
            println("device: starts ${app.javaClass.name}, then ${launch.action} ${launch.data ?: ""}")
            Robolectric.buildActivity(MainActivity::class.java, launch).setup()
            println("shows: MainActivity (splash, then the brand view)")
            var shell: ShellActivity? = null
            repeat(200) {
                if (shell != null) return@repeat
                idle(50)
                val next = shadowOf(app).nextStartedActivity ?: return@repeat
                val name = next.component?.className ?: return@repeat
                println("opens: $name ${next.getStringExtra("route") ?: ""}")
                val activity = Robolectric.buildActivity(Class.forName(name).asSubclass(android.app.Activity::class.java), next).setup().get()
                if (activity is ShellActivity) shell = activity
            }
            val runtime = checkNotNull(shell) { "The shell did not open" }.webRuntime
            idle()
            println("loads: ${shadowOf(runtime.webView).lastLoadedUrl}")
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
                println("notification: ${it.extras.getCharSequence("android.title")} — ${it.extras.getCharSequence("android.text")}")
            }
            val page = Page()
            property("jp.page")?.let { File(it).readLines() }.orEmpty().filter(String::isNotBlank).forEach { line ->
                println("page -> $line")
                TrustedLocalWebRuntime.handleWebMessage(
                    runtime,
                    runtime.webView,
                    WebMessageCompat(line),
                    Uri.parse("https://appassets.androidplatform.net"),
                    true,
                    page,
                )
                idle(1500)
                shadowOf(app).nextStartedActivity?.let { println("opens: ${it.component?.className ?: it.action}") }
            }
        } finally {
            media.close()
            api.close()
            update.close()
        }
    }
}
