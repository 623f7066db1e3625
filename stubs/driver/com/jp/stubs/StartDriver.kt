/*
 * Stand-in for the device and the page (not a test of the program): starts the program here under
 * Robolectric as Android would — JpApplication, then the launcher intent (or the jp:// link of the
 * system property jp.link) to MainActivity — with the stand-in servers of stubs/ on 127.0.0.1 at the
 * ports of the app's settings, already running when the program starts. The device's clock moves, it
 * draws each screen it opens and has a validated Wi-Fi network. It prints what the program shows (the
 * activities it opens, the runtime URL the shell loads, notifications, the texts of Compose screens,
 * the events the page gets), then passes the page commands of the file named by jp.page (one JSON line
 * each, as the page would send them) through the real web-message path and prints each answer. The
 * README's "Start" section gives the command.
 */
package com.jp.stubs

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import com.jp.bootstrap.MainActivity
import com.jp.runtime.shell.ShellActivity
import com.jp.runtime.web.TrustedLocalWebRuntime
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.net.URI
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartDriver {
    companion object {
        private val servers = mutableListOf<AutoCloseable>()

        private fun settingsPort(asset: String, key: String): Int =
            URI(JSONObject(File("src/main/assets/$asset").readText()).getString(key).split(' ', ',').first()).port

        /** The stand-in servers run before the program starts (Robolectric creates JpApplication before the test), as for a device. */
        @JvmStatic
        @BeforeClass
        fun startServers() {
            val update = settingsPort("jp-release-settings.json", "update_url")
            val api = settingsPort("jp-runtime-settings.json", "servers")
            servers += UpdateServer(update, UpdateServer.release(File("stubs/web-bundle"), "rel-2", 2))
            servers += ApiServer(api, File("stubs/api-data"))
            System.setProperty("jp.media.port", "8474")
            servers += MediaServer.start()
            println("device: the stand-in servers run on 127.0.0.1: update server $update, API server $api, media server 8474")
        }

        @JvmStatic
        @AfterClass
        fun stopServers() = servers.reversed().forEach(AutoCloseable::close)
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** The screens the device opened, and the texts each Compose screen showed last. */
    private val screens = mutableListOf<Activity>()
    private val shown = mutableMapOf<Activity, String>()
    private var loaded: String? = null
    private var shell: ShellActivity? = null

    private fun property(name: String): String? = System.getProperty(name)?.takeUnless { it.isBlank() || it.startsWith("\${") }

    /** The device's network: validated Internet over Wi-Fi, as DownloadTestHost.useNetwork gives the tests. */
    private fun useWifi() {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED),
        )
        val capabilities = ShadowNetworkCapabilities.newInstance()
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            .forEach(shadowOf(capabilities)::addCapability)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** The device for a while: its clock moves, it opens the activities started, draws its screens and prints what changed. */
    private fun idle(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            openStarted()
            screens.filterNot { it.isFinishing || it.isDestroyed }.forEach { screen ->
                screen.window.decorView.viewTreeObserver.dispatchOnDraw()
                texts(screen.window.decorView)?.takeIf { it != shown.getOrDefault(screen, "") }?.let {
                    shown[screen] = it
                    println("shows: ${screen.javaClass.simpleName}: ${it.ifEmpty { "no text" }}")
                }
            }
            shell?.webRuntime?.let { shadowOf(it.webView).lastLoadedUrl }?.takeIf { it != loaded }?.let {
                loaded = it
                println("loads: $it")
            }
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
    }

    /** The texts of the Compose screen under the view, read from its semantics as the tests read them. */
    private fun texts(view: View): String? = when (view) {
        is ViewRootForTest -> view.semanticsOwner.getAllSemanticsNodes(true)
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.joinToString(" | ")
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { texts(view.getChildAt(it)) }
        else -> null
    }

    /** Opens the activities the program started, in order, as the device would (idle draws them). */
    private fun openStarted() {
        generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed().forEach { next ->
            val name = next.component?.className
            println("opens: ${name ?: next.action} ${next.getStringExtra("route") ?: ""}")
            if (name == null || next.component?.packageName != app.packageName) return@forEach
            val activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), next).setup().get()
            screens += activity
            if (activity is ShellActivity) shell = activity
        }
    }

    /** The page's end of the bridge: it prints every answer and event it gets. */
    private class Page : JavaScriptReplyProxy() {
        override fun postMessage(message: String) = println("page <- $message")
        override fun postMessage(arrayBuffer: ByteArray) = postMessage(String(arrayBuffer))
    }

    @Test
    fun start() {
        val started = SystemClock.uptimeMillis()
        useWifi()
        val link = property("jp.link")
        val launch = if (link == null) {
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(link))
        }
        println("device: starts ${app.javaClass.name}, then ${launch.action} ${launch.data ?: ""}")
        screens += Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        println("shows: MainActivity (splash, then the brand view)")
        val deadline = System.currentTimeMillis() + 30_000
        while (shell == null && System.currentTimeMillis() < deadline) idle(50)
        val runtime = checkNotNull(shell) { "The shell did not open" }.webRuntime
        idle()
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
        }
        // The device stays on a while: the screens play and the jobs finish.
        idle(5000)
        println("device: ${(SystemClock.uptimeMillis() - started) / 1000} s on its clock since the launch")
    }
}
